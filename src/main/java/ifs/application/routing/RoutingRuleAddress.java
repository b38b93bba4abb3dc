/*
 * Describes one row that links a routing rule to an address. The row has two text key attributes,
 * a chain link number, a main-address flag and a nested array of address records. Shared metadata
 * lives in the static viewMeta and the nested Meta class. Each instance builds its attributes and
 * compound references from Meta in field initializers, and the constructor then adds them to the
 * record. The nested address array is tied to the record through addressRef, and address() reads
 * its first element.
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
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class RoutingRuleAddress extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "ROUTING", "ROUTING_RULE_ADDRESS", "ROUTING_RULE_ADDRESS", "RoutingRuleAddress", "ROUTING_RULE_ADDRESS_API", "ROUTING_RULE_ADDRESS_TAB")
	.setViewClassName("ifs.application.routing.RoutingRuleAddress")
	.setTermPath("Routing.RoutingRuleAddress");

	public RoutingRuleAddress()
	{
		this(viewMeta);
	}

	/**
	 * Java runs the field initializers right after super(meta) returns, so every field passed to
	 * add here is already built. The calls add the attributes in the order they are written.
	 */
	protected RoutingRuleAddress(FndRecordMeta meta)
	{
		super(meta);
		add(ruleName);
		add(addressName);
		add(primaryKey);
		add(parentKeyRoutingRule);
		add(addressRef);
		add(chainLinkNo);
		add(mainAddress);
		add(address);
	}


	public FndAbstractRecord newInstance()
	{
		return new RoutingRuleAddress();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new RoutingRuleAddressArray();
	}

	/**
	 * The argument is ignored: the attribute is built from Meta.ruleName alone. The same pattern
	 * holds for the other _new methods.
	 */
	protected static final FndText _newRuleName(FndText type)
	{
		return new FndText(Meta.ruleName);
	}

	public final FndText ruleName = _newRuleName((FndText)null);

	protected static final FndText _newAddressName(FndText type)
	{
		return new FndText(Meta.addressName);
	}

	public final FndText addressName = _newAddressName((FndText)null);

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndText ruleName, FndText addressName)
		{
			super(ref);
			add(ruleName); 
			add(addressName); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Must stay below ruleName and addressName. Field initializers run in text order, so moving
	 * this line above them would pass null for both.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, ruleName, addressName);

	public static class ParentReferenceRoutingRule extends FndCompoundReference
	{

		public ParentReferenceRoutingRule(FndCompoundReferenceMeta ref, FndText ruleName)
		{
			super(ref);
			add(ruleName); 
		}

		public void assign(ParentReferenceRoutingRule ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Is given the same ruleName object that primaryKey gets, so the rule name is the only column
	 * this parent reference covers.
	 */
	public final ParentReferenceRoutingRule parentKeyRoutingRule = new ParentReferenceRoutingRule(Meta.parentKeyRoutingRule, this.ruleName);

	public final RoutingAddress.Reference addressRef = new RoutingAddress.Reference(Meta.addressRef, addressName);

	protected static final FndInteger _newChainLinkNo(FndInteger type)
	{
		return new FndInteger(Meta.chainLinkNo);
	}

	public final FndInteger chainLinkNo = _newChainLinkNo((FndInteger)null);

	protected static final FndBoolean _newMainAddress(FndBoolean type)
	{
		return new FndBoolean(Meta.mainAddress);
	}

	public final FndBoolean mainAddress = _newMainAddress((FndBoolean)null);

	/**
	 * Is an inner, non-static class so that its constructor can reach the enclosing record's
	 * addressRef.
	 */
	public class _Address extends RoutingAddressArray
	{
		private _Address()
		{
			super(Meta.address, addressRef);
		}

		protected void connectElementToParent(FndAbstractRecord element)
		{
			// The cast throws ClassCastException for any element that is not a RoutingAddress.
			setParentKeyInElement(element, ((RoutingAddress)element).primaryKey);
		}

		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			// The meta argument is ignored. The result is a fresh _Address bound to the same
			// enclosing record.
			return new _Address();
		}
	}

	public final _Address address = new _Address(); 

	/**
	 * If the array is empty, this returns a new RoutingAddress that is never added to the array,
	 * so values set on it do not reach this record. If the array has two or more elements, only
	 * the first is returned.
	 */
	public RoutingAddress address()
	{
		return address.size() > 0 ? address.get(0) : new RoutingAddress(); 
	}

	public static class Meta
	{
		public static final FndAttributeMeta ruleName = new FndAttributeMeta(viewMeta, "RULE_NAME", "RULE_NAME", 41, 100).unsetFlag(256);

		public static final FndAttributeMeta addressName = new FndAttributeMeta(viewMeta, "ADDRESS_NAME", "ADDRESS_NAME", 41, 100).unsetFlag(256);

		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ROUTING_RULE_ADDRESS_KEY", new FndAttributeMeta[] {ruleName, addressName},  viewMeta, true);

		public static final FndCompoundReferenceMeta parentKeyRoutingRule = new FndCompoundReferenceMeta(viewMeta, "PARENT_KEY_ROUTING_RULE", new FndAttributeMeta[] {ruleName},  RoutingRule.viewMeta);

		public static final FndCompoundReferenceMeta addressRef = new FndCompoundReferenceMeta(viewMeta, "ADDRESS_REF", new FndAttributeMeta[] {addressName},  RoutingAddress.viewMeta);

		public static final FndAttributeMeta chainLinkNo = new FndAttributeMeta(viewMeta, "CHAIN_LINK_NO", "CHAIN_LINK_NO", 40);

		public static final FndAttributeMeta mainAddress = new FndAttributeMeta(viewMeta, "MAIN_ADDRESS", "MAIN_ADDRESS", 40);

		/**
		 * Static fields also initialize in text order, so this must stay below addressRef or it
		 * would receive null.
		 */
		public static final FndCompoundAttributeMeta address = new FndCompoundAttributeMeta(viewMeta, "ADDRESS", RoutingAddress.Meta.primaryKey, addressRef);
	}
}
