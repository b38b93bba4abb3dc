/*
 * Describes one condition row of a routing rule. It is keyed by rule name plus sequence number and
 * holds a search path, an operator and a match query expression as text. Metadata sits in the
 * static viewMeta and the nested Meta class. Each instance builds its attributes and references
 * from Meta in field initializers, and the constructor then adds them in a fixed order.
 */
package ifs.application.routing;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class RoutingRuleCondition extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "ROUTING", "ROUTING_RULE_CONDITION", "ROUTING_RULE_CONDITION", "RoutingRuleCondition", "ROUTING_RULE_CONDITION_API", "ROUTING_RULE_CONDITION_TAB")
	.setViewClassName("ifs.application.routing.RoutingRuleCondition")
	.setTermPath("Routing.RoutingRuleCondition");

	public RoutingRuleCondition()
	{
		this(viewMeta);
	}

	/**
	 * Field initializers have already run once super(meta) returns, so none of the fields added
	 * here is null.
	 */
	protected RoutingRuleCondition(FndRecordMeta meta)
	{
		super(meta);
		add(ruleName);
		add(seqNo);
		add(primaryKey);
		add(parentKeyRoutingRule);
		add(searchPath);
		add(op);
		add(matchQueryExpr);
	}


	public FndAbstractRecord newInstance()
	{
		return new RoutingRuleCondition();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new RoutingRuleConditionArray();
	}

	/**
	 * The argument is unused; only Meta.ruleName shapes the attribute, as in the other _new
	 * methods.
	 */
	protected static final FndText _newRuleName(FndText type)
	{
		return new FndText(Meta.ruleName);
	}

	public final FndText ruleName = _newRuleName((FndText)null);

	protected static final FndInteger _newSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.seqNo);
	}

	public final FndInteger seqNo = _newSeqNo((FndInteger)null);

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndText ruleName, FndInteger seqNo)
		{
			super(ref);
			add(ruleName); 
			add(seqNo); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Must stay below ruleName and seqNo. Initializers run in text order, so placing this line
	 * earlier would hand the reference two nulls.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, ruleName, seqNo);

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
	 * Shares the ruleName object with primaryKey and covers only that column, leaving seqNo out.
	 */
	public final ParentReferenceRoutingRule parentKeyRoutingRule = new ParentReferenceRoutingRule(Meta.parentKeyRoutingRule, this.ruleName);

	protected static final FndText _newSearchPath(FndText type)
	{
		return new FndText(Meta.searchPath);
	}

	public final FndText searchPath = _newSearchPath((FndText)null);

	protected static final FndText _newOp(FndText type)
	{
		return new FndText(Meta.op);
	}

	public final FndText op = _newOp((FndText)null);

	protected static final FndText _newMatchQueryExpr(FndText type)
	{
		return new FndText(Meta.matchQueryExpr);
	}

	public final FndText matchQueryExpr = _newMatchQueryExpr((FndText)null);

	public static class Meta
	{
		public static final FndAttributeMeta ruleName = new FndAttributeMeta(viewMeta, "RULE_NAME", "RULE_NAME", 41, 100).unsetFlag(256);

		/**
		 * Unlike RULE_NAME, SEQ_NO gets no length argument.
		 */
		public static final FndAttributeMeta seqNo = new FndAttributeMeta(viewMeta, "SEQ_NO", "SEQ_NO", 41).unsetFlag(256);

		/**
		 * Lists ruleName before seqNo, the same order in which the Reference constructor adds
		 * them.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ROUTING_RULE_CONDITION_KEY", new FndAttributeMeta[] {ruleName, seqNo},  viewMeta, true);

		public static final FndCompoundReferenceMeta parentKeyRoutingRule = new FndCompoundReferenceMeta(viewMeta, "PARENT_KEY_ROUTING_RULE", new FndAttributeMeta[] {ruleName},  RoutingRule.viewMeta);
		public static final FndAttributeMeta searchPath = new FndAttributeMeta(viewMeta, "SEARCH_PATH", "SEARCH_PATH", 40, 2000);

		public static final FndAttributeMeta op = new FndAttributeMeta(viewMeta, "OP", "OP", 40, 10);

		public static final FndAttributeMeta matchQueryExpr = new FndAttributeMeta(viewMeta, "MATCH_QUERY_EXPR", "MATCH_QUERY_EXPR", 40, 2000);
	}
}
