/*
 * Holds shared string keys and action names for replication messages and backup metadata
 * containers, plus a helper that builds replica scope names.
 */
package com.jalretia.modules.ha;

public class HAConstants {

  private HAConstants() {
  }

  public static final String CURRENT_PRIMARY = "current_primary";
  public static final String CURRENT_SECONDARY = "current_secondary";
  public static final String HA_REPLICA_PREFIX = "ha-replica-";
  public static final String ACCOUNT_ID_KEY = "accountId";
  public static final String ITEM_ID_KEY = "itemId";
  public static final String ACTION_KEY = "action";
  public static final String STATES_KEY = "states";
  public static final String CHANGE_ACTION = "change";
  public static final String DELETE_ACTION = "delete";
  public static final String TAG_ACTION = "tag";
  public static final String SET_CONFIG_ACTION = "setConfig";
  public static final String SEQUENCE_ACTION = "sequence";
  public static final String VOLUME_ID_KEY = "volumeId";
  public static final String SOURCE_SERVER_NAME_KEY = "source-server";
  /**
   * Holds the same text as the "revisions" literal that BlobReplicaManager reads directly.
   */
  public static final String ZIMBRA_REVISIONS = "revisions";
  public static final String STORE_DESCRIPTOR = "store-descriptor";
  public static final String BLOB_PATH = "blob-path";
  public static final String MAILBOX_CONFIG_ACTION = "mailboxConfig";
  public static final String SERVER_ID = "SERVER_ID";

  /**
   * Prefixes the given name, so a server id "s1" becomes "ha-replica-s1"; HAReplicaConsumer uses
   * the result as its queue scope.
   */
  public static String encodeScope(String scopeName) {
    return HA_REPLICA_PREFIX.concat(scopeName);
  }
}
