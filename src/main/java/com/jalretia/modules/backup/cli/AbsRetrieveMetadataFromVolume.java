/*
 * Provides the shared behaviour of the per-store-type subcommands under
 * retrieveMetadataFromArchive. A subclass supplies only a store type and the name that becomes its
 * command word. Every subcommand shares one parameter schema, progress template and server request
 * name with the parent command, and the store type is added to the request so the server can tell
 * the stores apart.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * Base of the retrieveMetadataFromArchive subcommands, one a store type: each is named after its
 * store, sends the parent's request and tells the store apart with storeType.
 */
abstract class AbsRetrieveMetadataFromVolume extends ZxBackupCommand
{
  /**
   * The three %s are filled in getUsageExample with the grandparent's command name, the parent's
   * command name and the store type name.
   */
  private static final String EXAMPLE_TEMPLATE =
    "zxsuite %s %s %s /path/to/destination/directory bucket_configuration_id 123e4567-e89b-12d3-a456-556642440000";
  private static final String DESCRIPTION_TEMPLATE = "Retrieve the metadata archives kept on a %s volume";

  private final StoreType mStoreType;
  private final String    mStoreTypeName;

  /**
   * The parent command is passed to the superclass; getUsageExample later walks up from this
   * command through its parent commands.
   */
  public AbsRetrieveMetadataFromVolume(
    RetrieveMetadataFromArchive retrieveMetadataFromArchive,
    StoreType storeType,
    String storeTypeName
  )
  {
    super(retrieveMetadataFromArchive);
    mStoreType = storeType;
    mStoreTypeName = storeTypeName;
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    // Only destination is required. The thread count defaults to the parent's DEFAULT_NUM_THREADS,
    // so every store type starts with the same default.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("destination", "destination", true, String.class),
      new ZxCLIParameter("bucket_configuration_id", "bucketConfigurationId", false, String.class)
        .setExample("UUID for already existing " + mStoreTypeName
          + " service credentials (zxsuite config global get attribute s3BucketConfigurations)"),
      new ZxCLIParameter("threads", "numThreads", false, Integer.class)
        .setDefaultValue(String.valueOf(RetrieveMetadataFromArchive.DEFAULT_NUM_THREADS)),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail.class)
    };
  }

  @Override
  public String getCommandName()
  {
    // The store type name is the subcommand word, so two subclasses with the same name would clash
    // under the parent.
    return mStoreTypeName;
  }

  @Override
  public String getDescription()
  {
    return String.format(DESCRIPTION_TEMPLATE, mStoreTypeName);
  }

  @Override
  public String getUsageExample()
  {
    // With a grandparent named backup, a parent named retrieveMetadataFromArchive and a store
    // named X, the example reads "zxsuite backup retrieveMetadataFromArchive X /path/...".
    return String.format(
      EXAMPLE_TEMPLATE,
      getParentCommand().getParentCommand().getCommandName(),
      getParentCommand().getCommandName(),
      mStoreTypeName
    );
  }

  @Override
  public String getPAPIRequestName()
  {
    // Every store type sends the same request name; storeType in the request is what tells them
    // apart.
    return RetrieveMetadataFromArchive.COMMAND_NAME;
  }

  @Override
  public String getCommandOperationName()
  {
    return RetrieveMetadataFromArchive.COMMAND_NAME;
  }

  @Override
  public boolean isProgressSupported()
  {
    return true;
  }

  @Override
  public String getProgressTemplate()
  {
    return RetrieveMetadataFromArchive.sProgressTemplate;
  }

  @Override
  protected void addParamsToRequest(JSONObject request)
  {
    super.addParamsToRequest(request);
    // Added after the shared parameters from the superclass, so each request carries this
    // subclass's store type.
    request.put("storeType", mStoreType);
  }
}
