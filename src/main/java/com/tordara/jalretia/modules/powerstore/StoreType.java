package com.tordara.jalretia.modules.powerstore;

public enum StoreType {
    LOCAL,
    S3,
    CUSTOM_S3,
    OPENIO,
    SWIFT,
    EMC,
    SCALITY_S3,
    CLOUDIAN,
    CEPH,
    ALIBABA,
    YANDEX,
    MINIO,
    SPROXYD;

    /**
     * Case-insensitive. Any unrecognised name falls back to LOCAL rather than failing, and null
     * throws NullPointerException.
     */
    public static StoreType fromString(String type){
        try{
            return valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e){
            return LOCAL;
        }
    }

  /**
   * This method is different from {@link #fromString(String)} because it filters the input string
   * before. The input is used as <code>[/]&lt;storageName&gt;-&lt;uuid&gt;</code>. This method
   * strips the leading slash and the part after the first dash, and returns the type.
   *
   * @param type a {@link StoreType} in string format
   *
   * @return a new enum correspondent to string
   */
  public static StoreType fromRootPath(String type) {
    if (type.startsWith("/")) {
      type = type.substring(1);
    }
    if (type.contains("-")) {
      // Keeps only the text before the first dash: "/ceph-1234" becomes "ceph", which maps to
      // CEPH.
      type = type.split("-")[0];
    }
    return StoreType.fromString(type);
  }
}
