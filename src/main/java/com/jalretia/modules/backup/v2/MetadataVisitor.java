package com.jalretia.modules.backup.v2;

/**
 * Receives the raw metadata a BackupStoreReadOnly reads, with the accessors of its content.
 */
public interface MetadataVisitor
{
  void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception;
}
