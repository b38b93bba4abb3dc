// Stand-in for the IFS vendor framework class ifs.fnd.sf.cache.FndClearableCache, written from its callers in IFS Connect.
package ifs.fnd.sf.cache;

/**
 * A cache the server can clear on request (e.g. after configuration changes).
 */
public interface FndClearableCache
{
   void clearCache();
}
