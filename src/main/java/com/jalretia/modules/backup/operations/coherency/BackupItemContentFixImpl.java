/*
 * Repairs the metadata states of any backup item whose stored content is missing, without removing
 * any state. States whose content is available are kept. The last live state may be refilled from
 * the Zimbra store through a FetchZimbraContentVisitor. Every other broken state has its digest
 * stripped with removeDigest. The result is then interpreted by item id kind: for drive items a
 * change counts only if some state still lists a revision with a digest.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.modules.backup.v2.legacybackupstore.FetchZimbraContentVisitorFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.inject.Inject;

public class BackupItemContentFixImpl implements BackupItemContentFix {

    private final BackupStoreReadOnlyAccessor mZimbraAccessor;
    private final FetchZimbraContentVisitorFactory mFetchZimbraContentVisitorFactory;
    private final EmptyExceptionReceiver mLogExceptionReceiver;
    private final MostRecentDateSelector mMostRecentDateSelector;
    private final BackupStoreAccessor mBackupStoreAccessor;
    /**
     * Digests added by the most recent call; an immutable empty set until the first call.
     */
    private Set<String> mDigests;

    @Inject
    public BackupItemContentFixImpl(@Assisted BackupStoreReadOnlyAccessor zimbraAccessor,
                                    FetchZimbraContentVisitorFactory fetchZimbraContentVisitorFactory,
                                    EmptyExceptionReceiver logExceptionReceiver,
                                    MostRecentDateSelector mostRecentDateSelector,
                                    @Assisted BackupStoreAccessor backupStoreAccessor) {
        this.mZimbraAccessor = zimbraAccessor;
        this.mFetchZimbraContentVisitorFactory = fetchZimbraContentVisitorFactory;
        this.mLogExceptionReceiver = logExceptionReceiver;
        this.mMostRecentDateSelector = mostRecentDateSelector;
        this.mBackupStoreAccessor = backupStoreAccessor;
        mDigests = Collections.emptySet();
    }

    @Override
    public boolean resolveContentIssuesInMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory) {
        // A new visitor and a new digest set on every call, so getNewDigests covers only this
        // entry.
        FetchZimbraContentVisitor fetchZimbraContentVisitor = mFetchZimbraContentVisitorFactory.create(mBackupStoreAccessor);
        mDigests = new HashSet<>();
        boolean fixed = false;
        Metadata metadata = entry.getMetadata();
        List<MetadataState> states = metadata.getStates();
        ListIterator<MetadataState> iterator = states.listIterator();
        while (iterator.hasNext()) {
            MetadataState state = iterator.next();
            Optional<Collection<ContentAccessor>> optContentAccessor = contentAccessorFactory
                    .get(state);
            // A state is left alone when its first content accessor has a digest whose content is
            // available.
            if (optContentAccessor.hasValue() && !optContentAccessor.getValue()
                    .isEmpty()) {
                ContentAccessor contentAccessor = optContentAccessor.getValue()
                        .iterator()
                        .next();
                if (contentAccessor.hasDigest() && DirectContentAccessor
                        .isDigestAvailable(contentAccessor)) {
                    continue;
                }
            }

            // Only the newest state, if it is not a deletion, is refetched from the live store
            // using MostRecentDateSelector.
            if (!iterator.hasNext() && !state.isDeleted()) {
                mZimbraAccessor.visitItemById(fetchZimbraContentVisitor,
                        mLogExceptionReceiver,
                        mMostRecentDateSelector,
                        entry.getId());
                if (fetchZimbraContentVisitor.hasDigest()) {
                    ZELog.backup.warn(
                            "Fixing state " + iterator.nextIndex() + " adding digest in " + entry
                                    .getId()
                                    .toString());
                    String digest = fetchZimbraContentVisitor.getDigest();
                    mDigests.add(digest);
                    // replaceDigest returns the updated state, which is stored back over the
                    // current element.
                    iterator.set(state.replaceDigest(entry.getId(), digest));
                    fixed = true;
                    continue;
                }
            }
            ZELog.backup.warn(
                    "Fixing state " + iterator.nextIndex() + " removing missing digest in " + entry
                            .getId()
                            .toString());
            // The state stays in the list with its digest removed, unlike BackupEmailContentFix,
            // which drops such states.
            iterator.set(state.removeDigest(entry.getId(), fetchZimbraContentVisitor.getDigest()));
            fixed = true;
        }
        // Copied to an effectively final local so the anonymous interpreter can read it.
        boolean finalFixed = fixed;
        // Zimbra, chat and account ids simply report whether any state changed.
        return entry.getId().interpret(new BackupItemInterpreter<Boolean>() {
            @Override
            public Boolean interpret(final BackupZimbraItemId zimbraItemId) {
                return finalFixed;
            }

            @Override
            public Boolean interpret(final BackupDriveItemId driveItemId) {
                // Example: a fixed drive item whose revision lists hold no entry with a digest
                // returns false. Missing metadata or revision defaults to empty, which also gives
                // false.
                return finalFixed && states.stream().map(MetadataState::getContainer)
                        .map(stateContainer -> stateContainer.optContainer("metadata", new ContainerImpl()))
                        .flatMap(containerMetadata -> ZEUtils
                                .toStream(containerMetadata.optListContainer("revision", Collections.emptyList())))
                        .anyMatch(s -> s.has("digest"));
            }

            @Override
            public Boolean interpret(final BackupChatItemId chatItemId) {
                return finalFixed;
            }

            @Override
            public Boolean interpret(final BackupAccountItemId backupAccountItemId) {
                return finalFixed;
            }
        });
    }

    @Override
    public Set<String> getNewDigests() {
        // Returns the set from the latest call; the next call replaces it.
        return mDigests;
    }
}
