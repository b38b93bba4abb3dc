/*
 * Typed enumeration attribute for six message states. It can look up a constant from its database
 * value.
 */
package ifs.enumeration;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;

public class MessageStateTypesEnumeration extends FndEnumeration
{

	public static final Enum RELEASED = Enum.RELEASED;
	public static final Enum PROCESSING = Enum.PROCESSING;
	public static final Enum WAITING = Enum.WAITING;
	public static final Enum SUSPENDED = Enum.SUSPENDED;
	public static final Enum FINISHED = Enum.FINISHED;
	public static final Enum FAILED = Enum.FAILED;

	public MessageStateTypesEnumeration(FndAttributeMeta meta)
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
		RELEASED("Released", "RELEASED"),
		PROCESSING("Processing", "PROCESSING"),
		WAITING("Waiting", "WAITING"),
		SUSPENDED("Suspended", "SUSPENDED"),
		FINISHED("Finished", "FINISHED"),
		FAILED("Failed", "FAILED");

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

		public static Enum parseDatabaseString(String dbValue) throws ParseException
		{
			// A null or empty database value gives null instead of throwing.
			if (dbValue == null || dbValue.length() == 0)
				return null;
			// Compares against dbValue, case-sensitively. For example, "FINISHED" returns
			// FINISHED, while "Finished" matches nothing and throws.
			for (Enum e : values())
			{
				if (e.dbValue.equals(dbValue))
					return e;
			}
			// &1 in the message is replaced by the rejected database value.
			throw new ParseException("Database value '&1' is not valid for enumeration MESSAGE_STATE_TYPES", dbValue);
		}
	}
}
