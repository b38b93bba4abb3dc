// Stand-in for the IFS vendor framework class ifs.fnd.record.FndCondition, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * A query condition added to a record with FndAbstractRecord.addCondition.
 */
public abstract class FndCondition
{
}
