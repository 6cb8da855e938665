// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.models;

import java.util.List;

/**
 * One page of a container listing.
 */
public class ObjectList {
  public static class ObjectView {
    private final String name;

    public ObjectView(String name) {
      this.name = name;
    }

    public String name() {
      return name;
    }
  }

  private final List<ObjectView> objects;
  private final List<String> prefixes;
  private final boolean truncated;

  public ObjectList(List<ObjectView> objects, List<String> prefixes, boolean truncated) {
    this.objects = objects;
    this.prefixes = prefixes;
    this.truncated = truncated;
  }

  public List<ObjectView> objects() {
    return objects;
  }

  public List<String> prefixes() {
    return prefixes;
  }

  public boolean truncated() {
    return truncated;
  }
}
