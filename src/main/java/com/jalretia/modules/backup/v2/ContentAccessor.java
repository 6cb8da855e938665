package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.powerstore.ItemData;

import java.io.InputStream;

import org.openzal.zal.MailboxData;

/**
 * The content (blob) of one state or revision of an item, addressed by its digest.
 */
public interface ContentAccessor
{
  boolean hasDigest();

  String getDigest();

  /**
   * The uncompressed content.
   */
  InputStream getDigestContent() throws Exception;

  /**
   * The file holding the content, where there is one.
   */
  Optional<File> getFile();

  /**
   * Whether the backup keeps this content compressed.
   */
  boolean isCompressed() throws Exception;

  int getRevision();

  long getSize();

  ItemData getItemData();

  MailboxData getMailboxData();

  String getVolumeId();
}
