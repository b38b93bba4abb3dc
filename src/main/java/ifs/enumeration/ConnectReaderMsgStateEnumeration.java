/*
 * Typed enumeration attribute for seven reader message states. It offers a NOT IN condition over a
 * list of constants.
 */
package ifs.enumeration;

import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndSimpleCondition;
import java.util.List;

public class ConnectReaderMsgStateEnumeration extends FndEnumeration
{

	public static final Enum NEW = Enum.NEW;
	public static final Enum READ_RETRY = Enum.READ_RETRY;
	public static final Enum READ_RETRIED = Enum.READ_RETRIED;
	public static final Enum READ_FAILED = Enum.READ_FAILED;
	public static final Enum DELETE_RETRY = Enum.DELETE_RETRY;
	public static final Enum DELETE_RETRIED = Enum.DELETE_RETRIED;
	public static final Enum DELETE_FAILED = Enum.DELETE_FAILED;

	public ConnectReaderMsgStateEnumeration(FndAttributeMeta meta)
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

	public FndSimpleCondition createNotInCondition(List<Enum> values)
	{
		// Builds a NOT IN condition through createListCondition. For example, passing NEW and
		// READ_FAILED gives a condition on the other five states.
		return createListCondition(FndSimpleCondition.NOT_IN, values);
	}

	public enum Enum
	{
		NEW("New", "NEW"),
		READ_RETRY("ReadRetry", "READ_RETRY"),
		READ_RETRIED("ReadRetried", "READ_RETRIED"),
		READ_FAILED("ReadFailed", "READ_FAILED"),
		DELETE_RETRY("DeleteRetry", "DELETE_RETRY"),
		DELETE_RETRIED("DeleteRetried", "DELETE_RETRIED"),
		DELETE_FAILED("DeleteFailed", "DELETE_FAILED");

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
		 * Returns the display value. For example, DELETE_RETRIED prints as "DeleteRetried", while
		 * its database value is "DELETE_RETRIED".
		 */
		public String toString()
		{
			return value;
		}
	}
}
