/*
 * Repairs the metadata states of a backed-up email whose stored content is missing, and records
 * each digest it adds. resolveContentIssuesInMetadata keeps states whose content is available. It
 * tries to refill the last live state from the Zimbra store through a FetchZimbraContentVisitor
 * and marks every other broken state for removal. If only some states are marked, they are removed
 * and the shortened list goes to MetadataStatesCleaner. If all are marked,
 * buildContentNotAvailableDigest writes a generated message for each state to the default legacy
 * store, hashed with SHA-256.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.modules.backup.v2.legacybackupstore.FetchZimbraContentVisitorFactory;

import io.netty.util.concurrent.Future;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;

public class BackupEmailContentFix implements BackupItemContentFix {

    private final BackupStoreReadOnlyAccessor mZimbraAccessor;
    /**
     * Builds a content-fetching visitor per call, bound to mBackupStoreAccessor.
     */
    private FetchZimbraContentVisitorFactory mFetchZimbraContentVisitorFactory;
    private final OperationInfo mOperationInfo;
    private final OperationManager mOperationManager;
    private final LegacyBackupStoreProvider mBackupStoreProvider;
    private final EmptyExceptionReceiver mLogExceptionReceiver;
    private final MostRecentDateSelector mMostRecentDateSelector;
    private final MetadataStatesCleaner mMetadataStatesCleaner;
    /**
     * Used only to create the visitor; generated messages are written through the provider's
     * default accessor instead.
     */
    private BackupStoreAccessor mBackupStoreAccessor;
    /**
     * Digests added by the latest resolve call; an immutable empty set until the first call, then
     * a new set on each call.
     */
    private Set<String> mDigests;

    @Inject
    public BackupEmailContentFix(@Assisted BackupStoreReadOnlyAccessor zimbraAccessor,
                                 FetchZimbraContentVisitorFactory fetchZimbraContentVisitorFactory,
                                 @Assisted OperationInfo operationInfo,
                                 OperationManager operationManager,
                                 LegacyBackupStoreProvider backupStoreProvider,
                                 EmptyExceptionReceiver logExceptionReceiver,
                                 MostRecentDateSelector mostRecentDateSelector,
                                 MetadataStatesCleaner metadataStatesCleaner,
                                 @Assisted BackupStoreAccessor backupStoreAccessor) {
        this.mZimbraAccessor = zimbraAccessor;
        this.mFetchZimbraContentVisitorFactory = fetchZimbraContentVisitorFactory;
        this.mOperationInfo = operationInfo;
        this.mOperationManager = operationManager;
        this.mBackupStoreProvider = backupStoreProvider;
        this.mLogExceptionReceiver = logExceptionReceiver;
        this.mMostRecentDateSelector = mostRecentDateSelector;
        this.mMetadataStatesCleaner = metadataStatesCleaner;
        this.mBackupStoreAccessor = backupStoreAccessor;
        mDigests = Collections.emptySet();
    }

    @Override
    public boolean resolveContentIssuesInMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory) {
        // A new visitor and digest set per call, so getNewDigests reflects only this entry.
        FetchZimbraContentVisitor fetchZimbraContentVisitor = mFetchZimbraContentVisitorFactory.create(mBackupStoreAccessor);
        mDigests = new HashSet<>();
        boolean fixed = false;
        Metadata metadata = entry.getMetadata();
        List<MetadataState> states = metadata.getStates();
        ListIterator<MetadataState> iterator = states.listIterator();
        Set<Integer> toRemove = new HashSet<>();
        while (iterator.hasNext()) {
            MetadataState state = iterator.next();
            // A state counts as intact only when its first content accessor has a digest whose
            // content is actually available; such states are left untouched.
            Optional<Collection<ContentAccessor>> optContentAccessor = contentAccessorFactory
                    .get(state);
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

            // Only the last state, and only if it is not a deletion, is refetched from the live
            // store using MostRecentDateSelector. Earlier broken states fall through to removal.
            if (!iterator.hasNext() && !state.isDeleted()) {
                mZimbraAccessor.visitItemById(fetchZimbraContentVisitor,
                        mLogExceptionReceiver,
                        mMostRecentDateSelector,
                        entry.getId());
                if (fetchZimbraContentVisitor.hasDigest()) {
                    String digest = fetchZimbraContentVisitor.getDigest();
                    // replaceDigest returns the updated state, which is written back over the
                    // current list element.
                    iterator.set(state.replaceDigest(entry.getId(), digest));
                    mDigests.add(digest);
                    ZELog.backup.warn(
                            "Fixing state " + iterator.nextIndex() + " adding new digest in " + entry
                                    .getId()
                                    .toString());
                    fixed = true;
                    continue;
                }
            }
            // previousIndex is the index of the state just returned by next, which is the one
            // being marked.
            toRemove.add(iterator.previousIndex());
            fixed = true;
        }
        // There are three outcomes. Nothing marked returns fixed, which is true only if a digest
        // was refilled. All states marked leads to generated messages. Otherwise the marked states
        // are removed.
        if (toRemove.isEmpty() || toRemove.size() >= states.size()) {
            if (toRemove.isEmpty()) {
                return fixed;
            }
            // When every state is broken, none is dropped; each is paired with a generated digest
            // so the item keeps some content.
            iterator = states.listIterator();
            while (iterator.hasNext()) {
                MetadataState state = iterator.next();
                String digest = buildContentNotAvailableDigest(entry.getId(), state);
                mDigests.add(digest);
                state.replaceDigest(entry.getId(), digest);
            }
            return true;
        }
        iterator = states.listIterator();
        // Removal shifts later indices down, so countRemoved restores the original index. Example
        // with states A,B,C and 0 and 2 marked: A is removed at 0; B is seen at 0+1=1 and kept; C
        // is seen at 1+1=2 and removed.
        int countRemoved = 0;
        while (iterator.hasNext()) {
            iterator.next();
            if (toRemove.contains(iterator.previousIndex() + countRemoved)) {
                ZELog.backup.warn(
                        "Removing state " + iterator.previousIndex() + " in " + entry.getId()
                                .toString());
                countRemoved++;
                iterator.remove();
            }
        }
        // The cleaner tidies the shortened list, taking into account whether the whole item is
        // deleted.
        mMetadataStatesCleaner.fix(states, entry.isDeleted(), MetadataStatesCleaner.Type.Item);
        return true;
    }

    /**
     * Builds a readable message from the state's decoded metadata and the operation details,
     * stores it under its SHA-256 digest and returns that digest.
     */
    private String buildContentNotAvailableDigest(BackupItemId backupItemId, MetadataState state) {
        StringBuilder sb = new StringBuilder();
        // The From, To and body lines come from the nested meta map (s, t, f), while Subject and
        // Date come from the outer map (sbj, dt). All of them are skipped unless both metadata and
        // meta are present.
        if (state.getContainer().has("metadata")) {
            Map<String, Object> metadataMap = Utils.decode(state.getContainer().getString("metadata"));
            if (metadataMap.containsKey("meta")) {
                Map<String, Object> metaMap = Utils.decode( (String) metadataMap.get("meta"));
                if(metaMap.containsKey("s")) {
                    sb.append("From: ").append(metaMap.get("s")).append("\n");
                }
                if(metaMap.containsKey("t")) {
                    sb.append("To: ").append(metaMap.get("t")).append("\n");
                }
                if(metadataMap.containsKey("sbj")) {
                    sb.append("Subject: ").append(metadataMap.get("sbj")).append("\n");
                }
                if(metadataMap.containsKey("dt")) {
                    Calendar calendar = new GregorianCalendar();
                    // dt is in seconds, so a value of 60 becomes 60000 ms; the cast expects the
                    // decoded value to be a Long.
                    calendar.setTimeInMillis(((long)metadataMap.get("dt")) * 1000);
                    calendar.setTimeZone(TimeZone.getDefault());
                    sb.append("Date: ").append(calendar.getTime()).append("\n");
                }
                sb.append("\n");
                if(metaMap.containsKey("f")) {
                    sb.append(metaMap.get("f")).append("\n");
                }
            }
        }
        Date operationTime = null;
        // Any failure to read the operation's start time only leaves out the "Started on" line.
        try {
            long opTime = mOperationManager.getOperationById(mOperationInfo.getId()).getStartedTime();
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis(opTime);
            operationTime = calendar.getTime();
        } catch (Throwable throwable) {

        }
        sb.append("\n").append("Original content not available\n")
                .append("This content was generated by CoherencyCheck operation ").append(mOperationInfo.getId())
                .append("\n");
        if (operationTime != null) {
            sb.append("Started on ").append(operationTime);
        }
        String messageContent = sb.toString();
        byte[] digestContent;
        try {
            digestContent = messageContent.getBytes("utf-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new RuntimeException(unsupportedEncodingException);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Hashes the bytes while copying them into a throwaway buffer. The hash, encoded as
        // filesystem-safe Base64, becomes the digest name, so identical text maps to the same
        // digest.
        DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, digest);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(digestContent);
        try {
            IOUtils.copy(inputStream, digestOutputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            ZEUtils.closeQuietly(inputStream);
            ZEUtils.closeQuietly(digestOutputStream);
        }
        byte [] digestBytes = digestOutputStream.getMessageDigest().digest();
        String digestString = org.openzal.zal.Utils.encodeFSSafeBase64(digestBytes);
        // Writes to the legacy provider's default store, not to mBackupStoreAccessor. A new input
        // stream is needed because hashing consumed the first one.
        BackupStoreAccessor backupStoreAccessor = mBackupStoreProvider.getDefaultStoreAccessor();
        inputStream = new ByteArrayInputStream(digestContent);
        Future<WriteInfo> future;
        // sync blocks until the write finishes, and an interruption or failure surfaces as a
        // RuntimeException. The digest is therefore returned only after its content is stored.
        try {
            future = backupStoreAccessor.writeDigest(
                    new DirectContentAccessor(
                            digestString,
                            inputStream,
                            backupItemId,
                            0,
                            digestContent.length
                    )
            ).sync();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (!future.isSuccess()) {
            throw new RuntimeException(future.cause());
        }
        return digestString;
    }

    @Override
    public Set<String> getNewDigests() {
        // Returns the set from the latest call, or an empty set before the first; the next call
        // replaces it, so read it before resolving another item.
        return mDigests;
    }
}
