package ifs.enumeration;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;

public class ParameterTypesEnumeration extends FndEnumeration
{

	public static final Enum TYPE_TEXT = Enum.TYPE_TEXT;
	public static final Enum TYPE_HIDDEN_TEXT = Enum.TYPE_HIDDEN_TEXT;
	public static final Enum TYPE_NUMBER = Enum.TYPE_NUMBER;
	public static final Enum TYPE_BOOLEAN = Enum.TYPE_BOOLEAN;
	public static final Enum TYPE_ENUM = Enum.TYPE_ENUM;
	public static final Enum TYPE_DYNAMIC_ENUM = Enum.TYPE_DYNAMIC_ENUM;
	public static final Enum TYPE_BINARY = Enum.TYPE_BINARY;

	public ParameterTypesEnumeration(FndAttributeMeta meta)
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

		public static Enum parseString(String value) throws ParseException
		{
			if (value == null || value.length() == 0)
				return null;
			for (Enum e : values())
			{
				if (e.value.equals(value))
					return e;
			}
			throw new ParseException("Value '&1' is not valid for enumeration PARAMETER_TYPES", value);
		}

		public static Enum parseDatabaseString(String dbValue) throws ParseException
		{
			if (dbValue == null || dbValue.length() == 0)
				return null;
			for (Enum e : values())
			{
				if (e.dbValue.equals(dbValue))
					return e;
			}
			throw new ParseException("Database value '&1' is not valid for enumeration PARAMETER_TYPES", dbValue);
		}
	}
}
