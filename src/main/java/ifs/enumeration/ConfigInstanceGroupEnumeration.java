/*
 * Typed enumeration attribute for eight configuration instance groups. It offers an IN condition
 * over a list of constants and lookup of a constant by its display value.
 */
package ifs.enumeration;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndSimpleCondition;
import java.util.List;

public class ConfigInstanceGroupEnumeration extends FndEnumeration
{

	public static final Enum CONNECTOR_READERS = Enum.CONNECTOR_READERS;
	public static final Enum CONNECTOR_SENDERS = Enum.CONNECTOR_SENDERS;
	public static final Enum ENVELOPES = Enum.ENVELOPES;
	public static final Enum MESSAGE_QUEUES = Enum.MESSAGE_QUEUES;
	public static final Enum ROUTING = Enum.ROUTING;
	public static final Enum SERVERS = Enum.SERVERS;
	public static final Enum TASK_TEMPLATES = Enum.TASK_TEMPLATES;
	public static final Enum TRANSFORMERS = Enum.TRANSFORMERS;

	public ConfigInstanceGroupEnumeration(FndAttributeMeta meta)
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

	public FndSimpleCondition createInCondition(List<Enum> values)
	{
		// Builds an IN condition over the given constants through the base class's
		// createListCondition.
		return createListCondition(FndSimpleCondition.IN, values);
	}

	public enum Enum
	{
		CONNECTOR_READERS("ConnectorReaders", "CONNECTOR_READERS"),
		CONNECTOR_SENDERS("ConnectorSenders", "CONNECTOR_SENDERS"),
		ENVELOPES("Envelopes", "ENVELOPES"),
		MESSAGE_QUEUES("MessageQueues", "MESSAGE_QUEUES"),
		ROUTING("Routing", "ROUTING"),
		SERVERS("Servers", "SERVERS"),
		TASK_TEMPLATES("TaskTemplates", "TASK_TEMPLATES"),
		TRANSFORMERS("Transformers", "TRANSFORMERS");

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

		/**
		 * Matches against the display value, case-sensitively, not against the database value. For
		 * example, "Routing" gives ROUTING, while "ROUTING" matches no constant and throws.
		 */
		public static Enum parseString(String value) throws ParseException
		{
			// A null or empty string yields null rather than an exception.
			if (value == null || value.length() == 0)
				return null;
			for (Enum e : values())
			{
				if (e.value.equals(value))
					return e;
			}
			// The &1 in the message is filled with the rejected input.
			throw new ParseException("Value '&1' is not valid for enumeration CONFIG_INSTANCE_GROUP", value);
		}
	}
}
