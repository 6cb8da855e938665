/*
 * Mutable WriteInfo holding lengths, a new flag and a digest map, with setters that return this
 * for chaining. Compression is implied rather than set directly: calling
 * setLengthBeforeCompression is what marks the instance compressed. Until then, the
 * pre-compression length reads as the written length.
 */
package com.tordara.jalretia.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WriteInfoImpl implements WriteInfo {

    private long mWrittenLength = 0;
    private long mLengthBeforeCompression = 0;
    /**
     * Defaults to true unless the two-argument constructor says otherwise.
     */
    private boolean mIsNew = true;
    private Map<String, String> mDigests = new HashMap<>();
    private boolean mIsCompressed = false;

    public WriteInfoImpl() {}

    public WriteInfoImpl(long writtenLength) {
        mWrittenLength = writtenLength;
    }

    public WriteInfoImpl(long writtenLength, boolean isNew) {
        mWrittenLength = writtenLength;
        mIsNew = isNew;
    }

    @Override
    public long getLengthBeforeCompression() {
        // Example: new WriteInfoImpl(100) reports 100 here. After setLengthBeforeCompression(250)
        // it reports 250, and no method clears the compressed flag again.
        if(!isCompressed()) {
            return mWrittenLength;
        }
        return mLengthBeforeCompression;
    }

    @Override
    public WriteInfo setLengthBeforeCompression(long lengthBeforeCompression) {
        mLengthBeforeCompression = lengthBeforeCompression;
        mIsCompressed = true;
        return this;
    }

    @Override
    public long getWrittenLength() {
        return mWrittenLength;
    }

    @Override
    public WriteInfo setWrittenLength(long writtenLength) {
        mWrittenLength = writtenLength;
        return this;
    }

    @Override
    public boolean isNew() {
        return mIsNew;
    }

    @Override
    public WriteInfo setIsNew(boolean isNew) {
        mIsNew = isNew;
        return this;
    }

    @Override
    public boolean isCompressed() {
        return mIsCompressed;
    }

    @Override
    public String getDigest(String algorithm) {
        // A missing algorithm throws instead of returning null; callers can check
        // getDigests().containsKey first.
        if (!mDigests.containsKey(algorithm)) {
            throw new UnsupportedOperationException("Digest for algorithm " + algorithm + " is not available.");
        } else {
            return mDigests.get(algorithm);
        }
    }

    @Override
    public Map<String, String> getDigests() {
        // Returns the held map itself, so changes made through it alter this object's digests and
        // its equality.
        return mDigests;
    }

    @Override
    public WriteInfo setDigests(Map<String, String> digests) {
        // Keeps the given map by reference instead of copying it.
        mDigests = digests;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a WriteInfoImpl.
        if (o == null || getClass() != o.getClass()) return false;
        WriteInfoImpl writeInfo = (WriteInfoImpl) o;
        return mWrittenLength == writeInfo.mWrittenLength &&
                mLengthBeforeCompression == writeInfo.mLengthBeforeCompression &&
                mIsNew == writeInfo.mIsNew &&
                mIsCompressed == writeInfo.mIsCompressed &&
                Objects.equals(mDigests, writeInfo.mDigests);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWrittenLength, mLengthBeforeCompression, mIsNew, mDigests, mIsCompressed);
    }

    @Override
    public boolean hasDigest() {
        return !mDigests.isEmpty();
    }
}
