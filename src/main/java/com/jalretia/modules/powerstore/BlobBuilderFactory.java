/*
 * Creates a BlobBuilder that writes into the given incoming file and labels the finished blob with
 * the volume id.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.File;

import org.openzal.zal.BlobBuilder;

public interface BlobBuilderFactory
{
  BlobBuilder create(File incomingFile, String volumeId);
}
