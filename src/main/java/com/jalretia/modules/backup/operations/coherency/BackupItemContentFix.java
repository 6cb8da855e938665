package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;

import java.util.Set;

/**
 * Contract for repairing a backup item's metadata states whose content is missing, reporting
 * whether anything changed and which digests were added.
 */
public interface BackupItemContentFix {

    public boolean resolveContentIssuesInMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory);

    public Set<String> getNewDigests ();
}
