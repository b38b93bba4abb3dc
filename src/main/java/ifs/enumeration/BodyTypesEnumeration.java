/*
 * Typed enumeration attribute for five body types. Each type pairs a display value with a database
 * value, and setValue and getValue restrict the stored value to these constants.
 */
package ifs.enumeration;

import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;

public class BodyTypesEnumeration extends FndEnumeration
{

	public static final Enum BINARY = Enum.BINARY;
	public static final Enum TEXT = Enum.TEXT;
	public static final Enum XML = Enum.XML;
	public static final Enum JSON = Enum.JSON;
	public static final Enum PDF = Enum.PDF;

	public BodyTypesEnumeration(FndAttributeMeta meta)
	{
		super(meta);
	}

	public void setValue(Enum value)
	{
		internalSetValue(value);
	}

	public Enum getValue()
	{
		return (Enum)internalGetValue();
	}

	public enum Enum
	{
		BINARY("Binary", "BINARY"),
		TEXT("Text", "TEXT"),
		XML("XML", "XML"),
		JSON("JSON", "JSON"),
		PDF("PDF", "PDF");

		private final String value;

		private final String dbValue;

		private Enum(String value, String dbValue)
		{
			this.value = value;
			this.dbValue = dbValue;
		}

		public String getValue()
		{
			return value;
		}

		public String getDatabaseValue()
		{
			return dbValue;
		}

		/**
		 * Gives the display value. For example, BINARY prints as "Binary", while its database
		 * value is "BINARY".
		 */
		public String toString()
		{
			return value;
		}
	}
}
