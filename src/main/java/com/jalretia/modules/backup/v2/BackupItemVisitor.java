package com.jalretia.modules.backup.v2;

import com.jalretia.modules.backup.operations.visitors.AbstractBackupVisitor;

/**
 * Visitor of the items a backup accessor reads.
 */
public abstract class BackupItemVisitor extends AbstractBackupVisitor<BackupItem>
{
}
