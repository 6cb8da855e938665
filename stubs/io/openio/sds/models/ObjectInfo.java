// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.models;

public class ObjectInfo {
  private final OioUrl url;
  private final long size;
  private final long version;
  private final boolean deleted;

  public ObjectInfo(OioUrl url, long size, long version, boolean deleted) {
    this.url = url;
    this.size = size;
    this.version = version;
    this.deleted = deleted;
  }

  public OioUrl url() {
    return url;
  }

  public long size() {
    return size;
  }

  public long version() {
    return version;
  }

  public boolean deleted() {
    return deleted;
  }
}
