// Stand-in for the IFS vendor framework interface ifs.fnd.record.FndSortField, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Marks attributes that can be given to FndQueryRecord.setOrderBy.
 */
public interface FndSortField
{
}
