/*
 * Typed enumeration attribute for four label states. Each state pairs a display value with a
 * database value, and setValue and getValue restrict the stored value to these constants.
 */
package ifs.enumeration;

import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;

public class AddressLabelStateEnumeration extends FndEnumeration
{

	public static final Enum RELEASED = Enum.RELEASED;
	public static final Enum TRANSFERRED = Enum.TRANSFERRED;
	public static final Enum RETRY = Enum.RETRY;
	public static final Enum FAILED = Enum.FAILED;

	public AddressLabelStateEnumeration(FndAttributeMeta meta)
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
		TRANSFERRED("Transferred", "TRANSFERRED"),
		RETRY("Retry", "RETRY"),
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

		/**
		 * Returns the display value, not the constant name. For example, TRANSFERRED prints as
		 * "Transferred", while getDatabaseValue gives "TRANSFERRED".
		 */
		public String toString()
		{
			return value;
		}
	}
}
