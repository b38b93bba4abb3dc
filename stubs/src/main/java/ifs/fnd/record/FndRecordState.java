// Stand-in for the IFS vendor framework class ifs.fnd.record.FndRecordState, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * State of a record: NEW_RECORD (to insert, the state of a new record), QUERY_RECORD (as fetched),
 * MODIFIED_RECORD (fetched, then changed), REMOVED_RECORD (to delete).
 */
public enum FndRecordState
{
   NEW_RECORD, QUERY_RECORD, MODIFIED_RECORD, REMOVED_RECORD
}
