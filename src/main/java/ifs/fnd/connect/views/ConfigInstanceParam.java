/*
 * Represents one named parameter of a configuration instance, keyed by group name, instance name
 * and parameter name, with a text value. Two compound references are built from the same key
 * fields: primaryKey over all three, and parentKeyConfigInstance over group and instance name. The
 * parent reference points at ConfigInstance.viewMeta, and ConfigInstance's parameters array uses
 * it to link each parameter to its owning instance. The static Meta class holds the metadata the
 * fields are built from.
 */
package ifs.fnd.connect.views;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class ConfigInstanceParam extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "FNDCONNECTFRAMEWORK", "CONFIG_INSTANCE_PARAM", "CONFIG_INSTANCE_PARAM", "ConfigInstanceParam", "CONFIG_INSTANCE_PARAM_API", "CONFIG_INSTANCE_PARAM_TAB")
	.setViewClassName("ifs.fnd.connect.views.ConfigInstanceParam")
	.setTermPath("FndConnectFramework.ConfigInstanceParam");

	public ConfigInstanceParam()
	{
		this(viewMeta);
	}

	protected ConfigInstanceParam(FndRecordMeta meta)
	{
		// Runs after the field initializers, so both references already contain their key fields
		// when registered.
		super(meta);
		add(groupName);
		add(instanceName);
		add(parameterName);
		add(primaryKey);
		add(parentKeyConfigInstance);
		add(parameterValue); 
	}


	public FndAbstractRecord newInstance()
	{
		return new ConfigInstanceParam();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new ConfigInstanceParamArray();
	}

	protected static final ifs.enumeration.ConfigInstanceGroupEnumeration _newGroupName(ifs.enumeration.ConfigInstanceGroupEnumeration type)
	{
		return new ifs.enumeration.ConfigInstanceGroupEnumeration(Meta.groupName);
	}

	/**
	 * The enumeration cast selects the overload built on Meta.groupName rather than the FndText
	 * one built on groupName$.
	 */
	public final ifs.enumeration.ConfigInstanceGroupEnumeration groupName = _newGroupName((ifs.enumeration.ConfigInstanceGroupEnumeration)null);

	protected static final FndText _newGroupName(FndText type)
	{
		return new FndText(Meta.groupName$);
	}

	protected static final FndText _newInstanceName(FndText type)
	{
		return new FndText(Meta.instanceName);
	}

	public final FndText instanceName = _newInstanceName((FndText)null);

	protected static final FndText _newParameterName(FndText type)
	{
		return new FndText(Meta.parameterName);
	}

	public final FndText parameterName = _newParameterName((FndText)null);

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, ifs.enumeration.ConfigInstanceGroupEnumeration groupName, FndText instanceName, FndText parameterName)
		{
			super(ref);
			add(groupName); 
			add(instanceName); 
			add(parameterName); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}

		public boolean isEqualTo(Reference ref)
		{
			return protectedIsEqualTo(ref);
		}
	}

	/**
	 * Declared after groupName, instanceName and parameterName, which it needs, since field
	 * initializers run top to bottom.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, groupName, instanceName, parameterName);

	public static class ParentReferenceConfigInstance extends FndCompoundReference
	{

		public ParentReferenceConfigInstance(FndCompoundReferenceMeta ref, ifs.enumeration.ConfigInstanceGroupEnumeration groupName, FndText instanceName)
		{
			super(ref);
			add(groupName); 
			add(instanceName); 
		}

		public void assign(ParentReferenceConfigInstance ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}

		public boolean isEqualTo(ParentReferenceConfigInstance ref)
		{
			return protectedIsEqualTo(ref);
		}
	}

	/**
	 * Built from the same groupName and instanceName fields as primaryKey, minus parameterName, so
	 * it names the owning ConfigInstance.
	 */
	public final ParentReferenceConfigInstance parentKeyConfigInstance = new ParentReferenceConfigInstance(Meta.parentKeyConfigInstance, this.groupName, this.instanceName);

	protected static final FndText _newParameterValue(FndText type)
	{
		return new FndText(Meta.parameterValue);
	}

	public final FndText parameterValue = _newParameterValue((FndText)null);

	public static class Meta
	{
		/**
		 * groupName uses the GROUP_NAME_DB column name while groupName$ uses GROUP_NAME;
		 * instanceName and parameterName are each limited to 50.
		 */
		public static final FndAttributeMeta groupName = new FndAttributeMeta(viewMeta, "GROUP_NAME", "GROUP_NAME_DB", 41).unsetFlag(256).setIidPlsqlPackage("CONFIG_INSTANCE_GROUP_API");

		public static final FndAttributeMeta groupName$ = new FndAttributeMeta(viewMeta, "GROUP_NAME", "GROUP_NAME", 41).unsetFlag(256).setIidPlsqlPackage("CONFIG_INSTANCE_GROUP_API");

		public static final FndAttributeMeta instanceName = new FndAttributeMeta(viewMeta, "INSTANCE_NAME", "INSTANCE_NAME", 41, 50).unsetFlag(256);

		public static final FndAttributeMeta parameterName = new FndAttributeMeta(viewMeta, "PARAMETER_NAME", "PARAMETER_NAME", 41, 50).unsetFlag(256);

		/**
		 * Covers groupName, instanceName and parameterName, in that order, as this view's key.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ABSTRACT_CONFIG_INSTANCE_PARAM_KEY", new FndAttributeMeta[] {groupName, instanceName, parameterName},  viewMeta, true);

		/**
		 * Points at ConfigInstance.viewMeta; ConfigInstance.Meta.parameters uses this meta to join
		 * the child rows to the parent key.
		 */
		public static final FndCompoundReferenceMeta parentKeyConfigInstance = new FndCompoundReferenceMeta(viewMeta, "PARENT_KEY_CONFIG_INSTANCE", new FndAttributeMeta[] {groupName, instanceName},  ConfigInstance.viewMeta);
		/**
		 * Parameter values are limited to 4000.
		 */
		public static final FndAttributeMeta parameterValue = new FndAttributeMeta(viewMeta, "PARAMETER_VALUE", "PARAMETER_VALUE", 40, 4000);
	}
}
