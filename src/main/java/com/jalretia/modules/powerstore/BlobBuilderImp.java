/*
 * Writes an incoming blob to a file in the server's incoming directory through the VFS. As it
 * streams, it counts the bytes and, unless disabled, computes a SHA-256 digest, then hands the
 * file over as a ZalBlob on the given volume. Calls run in this order: setup (size hint,
 * disableDigest), any number of appends, finish, then getBlob. init runs lazily on the first
 * append or finish and only once, so disableDigest must come before it. After finish or dispose,
 * every append overload throws IllegalStateException.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.DirectoryDoesNotExist;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamWriterDigestCalculator;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.FSProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openzal.zal.Blob;
import org.openzal.zal.BlobBuilder;
import org.openzal.zal.InternalOverrideFactory;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZalBlob;
import org.openzal.zal.exceptions.ZimbraException;

public class BlobBuilderImp implements BlobBuilder
{
  private static final String sDigestAlgorithm = "SHA-256";
  private final Provisioning mProvisioning;
  private final FSProvider mFsProvider;
  private final ActivityManager mActivityManager;
  private final String mVolumeId;
  private File mIncomingFile;
  private long mSizeHint;
  private boolean mDisableCompression;
  private MessageDigest mMessageDigest;
  private String mDigestCalculated;
  private FileStreamWriterDigestCalculator mOutputStream;
  private boolean mIsFinished;
  private boolean mDisableDigest;
  private boolean mInitialized;
  private Directory mIncomingDirectory;
  private ConfigProvider mConfigProvider;
  private long mBytesWritten;

  @Inject
  public BlobBuilderImp(
    ConfigProvider configProvider,
    Provisioning provisioning,
    FSProvider fsProvider,
    ActivityManager activityManager,
    @Assisted File incomingFile,
    @Assisted String volumeId
  )
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mFsProvider = fsProvider;
    mActivityManager = activityManager;
    mVolumeId = volumeId;
    mInitialized = false;
    mIncomingFile = incomingFile;
    mDisableDigest = false;
  }

  public BlobBuilder setSizeHint(long size)
  {
    mSizeHint = size;
    return this;
  }

  public long getSizeHint()
  {
    return mSizeHint;
  }

  public long getTotalBytes()
  {
    return mBytesWritten;
  }

  public BlobBuilder disableCompression(boolean disable)
  {
    mDisableCompression = disable;
    return this;
  }

  protected int getCompressionThreshold() {
    return 0;
  }

  public BlobBuilder disableDigest(boolean disable)
  {
    mDisableDigest = disable;
    return this;
  }

  public BlobBuilder init() throws IOException, ZimbraException
  {
    // The guard stops repeated calls from reopening the writer and resetting the byte count to
    // zero.
    if (!mInitialized) {
      if (!mDisableDigest) {
        try {
          mMessageDigest = MessageDigest.getInstance(sDigestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
          throw new ZimbraException("SHA-256 digest not found", e);
        }
      }
      // The incoming directory comes from the server config for the local server. It must exist
      // and be readable and writable; a VFS failure during these checks is wrapped in IOException.
      mIncomingDirectory = mFsProvider.getDirectory(new AbsolutePath(mConfigProvider.getServerConfig().getIncomingPath(mProvisioning.getLocalServer())));
      try {
        if (!mIncomingDirectory.exists().syncAndGet()) {
          throw new DirectoryDoesNotExist(mIncomingDirectory.getPath());
        }
        if (!mIncomingDirectory.isReadable().syncAndGet()) {
          throw new MissingReadPermissions(mIncomingDirectory.getPath());
        }
        if (!mIncomingDirectory.isWriteable().syncAndGet()) {
          throw new MissingWritePermissions(mIncomingDirectory.getPath());
        }
      } catch (VfsError e) {
        throw new IOException(e);
      }
      try {
        // When the digest is disabled, mMessageDigest is still null here and is passed to the
        // writer that way.
        mOutputStream = new FileStreamWriterDigestCalculator(mIncomingFile.openWriterStream(), mMessageDigest);
      } catch (VfsError vfsError) {
        throw vfsError.toIOException();
      }
      mBytesWritten = 0L;
      mInitialized = true;
    }
    return this;
  }

  public BlobBuilder append(InputStream in) throws IOException
  {
    if (mIsFinished) {
      throw new IllegalStateException("BlobBuilder is finished");
    }
    init();
    try {
      // The count returned by VfsUtils.append adds to the running total, which getBlob reports as
      // the blob size.
      mBytesWritten += VfsUtils.append(new InputStreamReader(mActivityManager, in), mOutputStream);
    } catch (VfsError vfsError) {
      throw vfsError.toIOException();
    }

    return this;
  }

  public BlobBuilder append(byte[] b) throws IOException
  {
    InputStream inputStream = new ByteArrayInputStream(b);
    try {
      append(inputStream);
    } finally {
      ZEUtils.closeQuietly(inputStream);
    }
    return this;
  }

  public BlobBuilder append(byte[] b, int off, int len) throws IOException
  {
    if (mIsFinished) {
      throw new IllegalStateException("BlobBuilder is finished");
    }
    init();
    // The slice is copied into its own array and then goes through append(byte[]) and the stream
    // path. For example, off 2 and len 3 copy b[2], b[3] and b[4].
    byte[] bytes = new byte[len];
    System.arraycopy(b, off, bytes, 0, len);
    append(bytes);
    return this;
  }

  public BlobBuilder append(ByteBuffer bb) throws IOException
  {
    if (!bb.hasArray()) {
      throw new IllegalArgumentException("ByteBuffer must have backing array");
    }
    // The copy starts at arrayOffset plus position and covers the remaining bytes. The buffer is
    // then moved to its limit so it reads as consumed: position 4, limit 10 and offset 0 copy 6
    // bytes starting at index 4.
    append(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
    bb.position(bb.limit());
    return this;
  }

  public Blob finish() throws IOException, ZimbraException
  {
    // A second finish skips closing the writer and keeps the digest from the first close.
    if (!mIsFinished) {
      init();
      try {
        mDigestCalculated = mOutputStream.close().syncAndGet().getDigest(sDigestAlgorithm);
      } catch (VfsError vfsError) {
        throw vfsError.toIOException();
      }
    }
    // The flag is set even when the builder was already finished, which is what lets getBlob
    // proceed.
    mIsFinished = true;
    return getBlob();
  }

  public Blob getBlob()
  {
    if (!mIsFinished) {
      throw new IllegalStateException("Blob builder not finished");
    }
    // The blob points at the incoming file by its path as a java.io.File, with this builder's
    // digest and byte count.
    java.io.File f = new java.io.File(mIncomingFile.getPath().toString());
    return new ZalBlob(f, mVolumeId, mDigestCalculated, mBytesWritten);
  }

  public boolean isFinished()
  {
    return mIsFinished;
  }

  /**
   * Clearing mIncomingFile makes a second dispose do nothing. Any close failure, including a
   * writer that init never opened, is ignored.
   */
  public void dispose()
  {
    if (mIncomingFile != null) {
      mIsFinished = true;
      try {
        mOutputStream.close().syncAndGet();
      } catch (Exception ignore) {
      }
      mIncomingFile = null;
    }
  }

  public <T> T toZimbra(Class<T> cls)
  {
    return cls.cast(InternalOverrideFactory.wrapBlobBuilder(this));
  }
}
