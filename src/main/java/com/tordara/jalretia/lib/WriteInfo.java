/*
 * Describes the result of a write: the stored and pre-compression lengths, whether it is new, and
 * digests keyed by algorithm name. Setters return the instance for chaining.
 */
package com.tordara.jalretia.lib;

import java.util.Map;

public interface WriteInfo {
    long getLengthBeforeCompression();

    WriteInfo setLengthBeforeCompression(long lengthBeforeCompression);

    long getWrittenLength();

    WriteInfo setWrittenLength(long writtenLength);

    boolean isNew();

    WriteInfo setIsNew(boolean isNew);

    boolean isCompressed();

    String getDigest(String algorithm);

    Map<String, String> getDigests();

    WriteInfo setDigests(Map<String, String> digests);

    boolean hasDigest();
}
