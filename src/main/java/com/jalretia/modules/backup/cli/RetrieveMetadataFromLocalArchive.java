/*
 * Defines the Local variant of metadata retrieval, passing StoreType.LOCAL and the label "Local"
 * to the shared base class. Its schema takes a source volume root, a destination, an optional
 * thread count that defaults to "10", and optional notification addresses.
 */
package com.jalretia.modules.backup.cli;

import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.datatypes.ZxEmail;

public class RetrieveMetadataFromLocalArchive extends AbsRetrieveMetadataFromVolume
{

  public RetrieveMetadataFromLocalArchive(RetrieveMetadataFromArchive retrieveMetadataFromArchive)
  {
    super(retrieveMetadataFromArchive, StoreType.LOCAL, "Local");
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("source", "volumeRootPath", true, String.class),
      new ZxCLIParameter("destination", "destination", true, String.class),
      new ZxCLIParameter("threads", "numThreads", false, Integer.class).setDefaultValue(String.valueOf(RetrieveMetadataFromArchive.DEFAULT_NUM_THREADS)),
      new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    // The text is built from two parent levels: the parent contributes
    // "retrieveMetadataFromArchive" and the grandparent contributes its own command name.
    return "zxsuite "
      + getParentCommand().getParentCommand().getCommandName()
      + " "
      + getParentCommand().getCommandName()
      + " Local /path/to/source/directory /path/to/destination/directory";
  }
}
