/*
 * Record for the ROUTING_RULE entity view, keyed by the text ruleName. It holds an enabled flag,
 * route type, queue, location type, reader instance, a selector, and two child arrays: conditions
 * of RoutingRuleCondition and addresses of RoutingRuleAddress. Each child array is an inner class
 * built over this rule's primaryKey. Each connects its elements to the rule through their
 * parentKeyRoutingRule. Meta pairs each child array's parent key descriptor with the rule key
 * descriptor, and RoutingHandlerImpl reads and saves these rules.
 */
package ifs.application.routing;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class RoutingRule extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "ROUTING", "ROUTING_RULE", "ROUTING_RULE", "RoutingRule", "ROUTING_RULE_API", "ROUTING_RULE_TAB")
	.setViewClassName("ifs.application.routing.RoutingRule")
	.setTermPath("Routing.RoutingRule");

	public RoutingRule()
	{
		this(viewMeta);
	}

	/**
	 * Field initializers run between super(meta) and this body, so conditions and addresses
	 * already exist here, each bound to primaryKey.
	 */
	protected RoutingRule(FndRecordMeta meta)
	{
		super(meta);
		add(ruleName);
		add(primaryKey);
		add(enabled);
		add(routeType);
		add(queue);
		add(locationType);
		add(readerInstance);
		add(selector);
		add(conditions);
		add(addresses);
	}


	public FndAbstractRecord newInstance()
	{
		return new RoutingRule();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new RoutingRuleArray();
	}

	protected static final FndText _newRuleName(FndText type)
	{
		return new FndText(Meta.ruleName);
	}

	public final FndText ruleName = _newRuleName((FndText)null);

	/**
	 * Must follow ruleName, whose attribute it reads, and precede conditions and addresses, whose
	 * constructors read it.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, ruleName);

	protected static final FndBoolean _newEnabled(FndBoolean type)
	{
		return new FndBoolean(Meta.enabled);
	}

	public final FndBoolean enabled = _newEnabled((FndBoolean)null);

	protected static final FndText _newRouteType(FndText type)
	{
		return new FndText(Meta.routeType);
	}

	public final FndText routeType = _newRouteType((FndText)null);

	protected static final FndText _newQueue(FndText type)
	{
		return new FndText(Meta.queue);
	}

	public final FndText queue = _newQueue((FndText)null);

	protected static final FndText _newLocationType(FndText type)
	{
		return new FndText(Meta.locationType);
	}

	public final FndText locationType = _newLocationType((FndText)null);

	protected static final FndText _newReaderInstance(FndText type)
	{
		return new FndText(Meta.readerInstance);
	}

	public final FndText readerInstance = _newReaderInstance((FndText)null);

	protected static final FndText _newSelector(FndText type)
	{
		return new FndText(Meta.selector);
	}

	public final FndText selector = _newSelector((FndText)null);

	/**
	 * Being an inner class, each instance belongs to one RoutingRule, and its constructor reads
	 * that rule's primaryKey.
	 */
	public class _Conditions extends RoutingRuleConditionArray
	{
		private _Conditions()
		{
			super(Meta.conditions, primaryKey);
		}

		protected void connectElementToParent(FndAbstractRecord element)
		{
			// The element must be a RoutingRuleCondition, or the cast throws ClassCastException.
			// Its parentKeyRoutingRule is what setParentKeyInElement receives.
			setParentKeyInElement(element, ((RoutingRuleCondition)element).parentKeyRoutingRule);
		}

		/**
		 * The meta argument is not used. The new array always takes Meta.conditions and the
		 * primaryKey of the same enclosing rule.
		 */
		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new _Conditions();
		}
	}

	public final _Conditions conditions = new _Conditions(); 

	public class _Addresses extends RoutingRuleAddressArray
	{
		private _Addresses()
		{
			super(Meta.addresses, primaryKey);
		}

		protected void connectElementToParent(FndAbstractRecord element)
		{
			// Casts to RoutingRuleAddress, so any other element type throws ClassCastException.
			setParentKeyInElement(element, ((RoutingRuleAddress)element).parentKeyRoutingRule);
		}

		/**
		 * Like the conditions array, this ignores meta and stays tied to this rule's key.
		 */
		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new _Addresses();
		}
	}

	public final _Addresses addresses = new _Addresses(); 

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndText ruleName)
		{
			super(ref);
			add(ruleName); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	public static class Meta
	{
		public static final FndAttributeMeta ruleName = new FndAttributeMeta(viewMeta, "RULE_NAME", "RULE_NAME", 41, 100).unsetFlag(256);

		/**
		 * Key descriptor over ruleName alone. Both compound descriptors below read it, so it must
		 * stay above them.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ROUTING_RULE_KEY", new FndAttributeMeta[] {ruleName},  viewMeta, true);

		public static final FndAttributeMeta enabled = new FndAttributeMeta(viewMeta, "ENABLED", "ENABLED", 40);

		public static final FndAttributeMeta routeType = new FndAttributeMeta(viewMeta, "ROUTE_TYPE", "ROUTE_TYPE", 40, 100);

		public static final FndAttributeMeta queue = new FndAttributeMeta(viewMeta, "QUEUE", "QUEUE", 40, 100);

		public static final FndAttributeMeta locationType = new FndAttributeMeta(viewMeta, "LOCATION_TYPE", "LOCATION_TYPE", 40, 100);

		public static final FndAttributeMeta readerInstance = new FndAttributeMeta(viewMeta, "READER_INSTANCE", "READER_INSTANCE", 40, 100);

		public static final FndAttributeMeta selector = new FndAttributeMeta(viewMeta, "SELECTOR", "SELECTOR", 40, 2000);

		/**
		 * Links the conditions array to this rule by pairing RoutingRuleCondition's
		 * parentKeyRoutingRule descriptor with this rule's key descriptor.
		 */
		public static final FndCompoundAttributeMeta conditions = new FndCompoundAttributeMeta(viewMeta, "CONDITIONS", RoutingRuleCondition.Meta.parentKeyRoutingRule, primaryKey);

		/**
		 * Pairs RoutingRuleAddress's parent key descriptor with the rule key in the same way, for
		 * the addresses array.
		 */
		public static final FndCompoundAttributeMeta addresses = new FndCompoundAttributeMeta(viewMeta, "ADDRESSES", RoutingRuleAddress.Meta.parentKeyRoutingRule, primaryKey);
	}
}
