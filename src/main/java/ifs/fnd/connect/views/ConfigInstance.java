/*
 * Represents one configuration instance record keyed by group name and instance name, with an
 * instance type and a detail array of ConfigInstanceParam records. The constructor registers each
 * field, including the compound primaryKey built from groupName and instanceName and the
 * parameters array. Meta.parameters joins this view's primaryKey to
 * ConfigInstanceParam.Meta.parentKeyConfigInstance, and each element added to parameters is linked
 * through that element's parentKeyConfigInstance. The static Meta class holds the attribute
 * metadata the fields are built from.
 */
package ifs.fnd.connect.views;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class ConfigInstance extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "FNDCONNECTFRAMEWORK", "CONFIG_INSTANCE", "CONFIG_INSTANCE", "ConfigInstance", "CONFIG_INSTANCE_API", "CONFIG_INSTANCE_TAB")
	.setViewClassName("ifs.fnd.connect.views.ConfigInstance")
	.setTermPath("FndConnectFramework.ConfigInstance");

	public ConfigInstance()
	{
		this(viewMeta);
	}

	protected ConfigInstance(FndRecordMeta meta)
	{
		// Field initializers have already run after super(meta), so every attribute registered
		// below is non-null.
		super(meta);
		add(groupName);
		add(instanceName);
		add(primaryKey);
		add(instanceType);
		add(parameters);
	}


	public FndAbstractRecord newInstance()
	{
		return new ConfigInstance();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new ConfigInstanceArray();
	}

	/**
	 * The _newGroupName overloads are chosen by the static type of their null argument, which
	 * carries no value; this one builds the enumeration on Meta.groupName.
	 */
	protected static final ifs.enumeration.ConfigInstanceGroupEnumeration _newGroupName(ifs.enumeration.ConfigInstanceGroupEnumeration type)
	{
		return new ifs.enumeration.ConfigInstanceGroupEnumeration(Meta.groupName);
	}

	/**
	 * The cast to the enumeration type selects the enumeration overload of _newGroupName.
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

	/**
	 * Must stay below groupName and instanceName, because field initializers run in textual order
	 * and those fields would otherwise still be null here.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, groupName, instanceName);

	protected static final FndText _newInstanceType(FndText type)
	{
		return new FndText(Meta.instanceType);
	}

	public final FndText instanceType = _newInstanceType((FndText)null);

	/**
	 * Declared as an inner class so its constructor can reach the enclosing record's primaryKey as
	 * the parent key.
	 */
	public class _Parameters extends ConfigInstanceParamArray
	{
		private _Parameters()
		{
			super(Meta.parameters, primaryKey);
		}

		protected void connectElementToParent(FndAbstractRecord element)
		{
			// Each added element is linked to this parent through that element's
			// parentKeyConfigInstance reference.
			setParentKeyInElement(element, ((ConfigInstanceParam)element).parentKeyConfigInstance);
		}

		public boolean cascadeDelete()
		{
			return false;
		}

		public boolean containsDependentDetails()
		{
			return true;
		}

		/**
		 * Returns another array bound to the same enclosing record; the meta argument is not used.
		 */
		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new _Parameters();
		}
	}

	/**
	 * Must follow primaryKey, since the _Parameters constructor reads it.
	 */
	public final _Parameters parameters = new _Parameters(); 

	/**
	 * Returns the parameter at the given position of the parameters array.
	 */
	public ConfigInstanceParam parameters(int index)
	{
		return parameters.get(index); 
	}

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, ifs.enumeration.ConfigInstanceGroupEnumeration groupName, FndText instanceName)
		{
			super(ref);
			add(groupName); 
			add(instanceName); 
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

	public static class Meta
	{
		/**
		 * groupName uses the GROUP_NAME_DB column name while groupName$ uses GROUP_NAME;
		 * instanceName is limited to 50 and instanceType to 100.
		 */
		public static final FndAttributeMeta groupName = new FndAttributeMeta(viewMeta, "GROUP_NAME", "GROUP_NAME_DB", 41).unsetFlag(256).setIidPlsqlPackage("CONFIG_INSTANCE_GROUP_API");

		public static final FndAttributeMeta groupName$ = new FndAttributeMeta(viewMeta, "GROUP_NAME", "GROUP_NAME", 41).unsetFlag(256).setIidPlsqlPackage("CONFIG_INSTANCE_GROUP_API");

		public static final FndAttributeMeta instanceName = new FndAttributeMeta(viewMeta, "INSTANCE_NAME", "INSTANCE_NAME", 41, 50).unsetFlag(256);

		public static final FndAttributeMeta instanceType = new FndAttributeMeta(viewMeta, "INSTANCE_TYPE", "INSTANCE_TYPE", 41, 100).unsetFlag(256);

		/**
		 * Declared after groupName and instanceName because static initializers also run in order;
		 * the key covers those two attributes.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ABSTRACT_CONFIG_INSTANCE_KEY", new FndAttributeMeta[] {groupName, instanceName},  viewMeta, true);

		public static final FndCompoundAttributeMeta parameters = new FndCompoundAttributeMeta(viewMeta, "PARAMETERS", ConfigInstanceParam.Meta.parentKeyConfigInstance, primaryKey);
	}
}
