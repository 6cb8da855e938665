package com.jalretia.modules.backup.v2;

import com.jalretia.modules.backup.operations.visitors.AbstractBackupVisitor;

/**
 * Visitor of the accounts a backup accessor reads.
 */
public abstract class BackupAccountVisitor extends AbstractBackupVisitor<BackupAccount>
{
}
