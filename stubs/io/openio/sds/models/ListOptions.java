// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.models;

public class ListOptions {
  private int limit;
  private String prefix;
  private String marker;
  private String delimiter;

  public ListOptions limit(int limit) {
    this.limit = limit;
    return this;
  }

  public int limit() {
    return limit;
  }

  public ListOptions prefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

  public String prefix() {
    return prefix;
  }

  public ListOptions marker(String marker) {
    this.marker = marker;
    return this;
  }

  public String marker() {
    return marker;
  }

  public ListOptions delimiter(String delimiter) {
    this.delimiter = delimiter;
    return this;
  }

  public String delimiter() {
    return delimiter;
  }
}
