/*
 * Declares how Guice builds a MailboxMoveOperation from the values of one request, leaving the
 * services to injection.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Assisted-inject factory: the request's values are passed per call and the services are
 * injected.
 */
public interface MailboxMoveOperationFactory
{
  MailboxMoveOperation create(
    @Assisted(value = "origin") String origin,
    @Assisted(value = "requester") String requesterAddress,
    @Assisted(value = "inputAccounts") Collection<String> inputAccounts,
    @Assisted(value = "inputDomains") Collection<String> inputDomains,
    @Assisted(value = "destinationHost") String destinationHost,
    @Assisted(value = "stages") List<MailboxMoveOperation.Stage> stages,
    @Assisted(value = "compress") Boolean compressRequested,
    @Assisted(value = "checkDigest") Boolean checkDigest,
    @Assisted(value = "overwrite") Boolean overwrite,
    @Assisted(value = "threads") Integer threads,
    @Assisted(value = "hsm") Boolean hsm,
    @Assisted(value = "ignorePartial") Boolean ignorePartial,
    @Assisted(value = "dropNetworkBackup") Boolean dropNetworkBackup,
    @Assisted(value = "dstBlobVolume") String dstBlobVolume,
    @Assisted(value = "dstDriveVolume") String dstDriveVolume,
    Set<String> notificationMails,
    Optional<Integer> readErrorThreshold
  ) throws JSONException, KeyNotFoundError;
}
