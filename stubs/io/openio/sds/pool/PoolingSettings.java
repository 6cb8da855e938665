// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.pool;

/**
 * Connection pool settings; the defaults are used.
 */
public class PoolingSettings {
}
