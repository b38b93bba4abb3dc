// Stand-in for the IFS vendor framework class ifs.fnd.record.FndDetailCondition, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Condition on the details of a record: "the detail array contains a record like this one".
 */
public class FndDetailCondition extends FndCondition
{
}
