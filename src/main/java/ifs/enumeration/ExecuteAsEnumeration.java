/*
 * Typed enumeration attribute with the single constant INITIATOR, stored as "Initiator" for
 * display and "INITIATOR" in the database.
 */
package ifs.enumeration;

import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;

public class ExecuteAsEnumeration extends FndEnumeration
{

	public static final Enum INITIATOR = Enum.INITIATOR;

	public ExecuteAsEnumeration(FndAttributeMeta meta)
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
		INITIATOR("Initiator", "INITIATOR");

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
		 * Gives "Initiator", not the constant name "INITIATOR".
		 */
		public String toString()
		{
			return value;
		}
	}
}
