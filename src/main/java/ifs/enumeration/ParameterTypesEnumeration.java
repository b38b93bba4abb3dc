/*
 * Plain holder for seven parameter type constants. It does not extend FndEnumeration, so it offers
 * no attribute wrapper, only the display and database value of each constant.
 */
package ifs.enumeration;

public class ParameterTypesEnumeration
{

	public static final Enum TYPE_TEXT = Enum.TYPE_TEXT;
	public static final Enum TYPE_HIDDEN_TEXT = Enum.TYPE_HIDDEN_TEXT;
	public static final Enum TYPE_NUMBER = Enum.TYPE_NUMBER;
	public static final Enum TYPE_BOOLEAN = Enum.TYPE_BOOLEAN;
	public static final Enum TYPE_ENUM = Enum.TYPE_ENUM;
	public static final Enum TYPE_DYNAMIC_ENUM = Enum.TYPE_DYNAMIC_ENUM;
	public static final Enum TYPE_BINARY = Enum.TYPE_BINARY;

	public enum Enum
	{
		/**
		 * Display values drop the TYPE_ prefix; database values keep it. For example,
		 * TYPE_HIDDEN_TEXT has "HiddenText" and "TYPE_HIDDEN_TEXT".
		 */
		TYPE_TEXT("Text", "TYPE_TEXT"),
		TYPE_HIDDEN_TEXT("HiddenText", "TYPE_HIDDEN_TEXT"),
		TYPE_NUMBER("Number", "TYPE_NUMBER"),
		TYPE_BOOLEAN("Boolean", "TYPE_BOOLEAN"),
		TYPE_ENUM("Enum", "TYPE_ENUM"),
		TYPE_DYNAMIC_ENUM("DynamicEnum", "TYPE_DYNAMIC_ENUM"),
		TYPE_BINARY("Binary", "TYPE_BINARY");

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

		public String toString()
		{
			return value;
		}
	}
}
