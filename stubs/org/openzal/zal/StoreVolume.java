/*
 * Stand-in for the host mail server's ZAL layer: StoreVolume, a volume of the store: where blobs
 * (type 1 primary, 2 secondary) or indexes (type 10) are kept, under its root path. The static
 * lookups see the volumes of VolumeManager.
 */
package org.openzal.zal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreVolume
{
  static final short TYPE_MESSAGE           = 1;
  static final short TYPE_MESSAGE_SECONDARY = 2;
  static final short TYPE_INDEX             = 10;

  private final short   mId;
  private final short   mType;
  private final String  mName;
  private final String  mRootPath;
  private final boolean mCompressBlobs;
  private final long    mCompressionThreshold;

  StoreVolume(short id, short type, String name, String rootPath, boolean compressBlobs, long compressionThreshold)
  {
    mId = id;
    mType = type;
    mName = name;
    mRootPath = rootPath;
    mCompressBlobs = compressBlobs;
    mCompressionThreshold = compressionThreshold;
  }

  public static List<StoreVolume> getAll()
  {
    return new VolumeManager().getAll();
  }

  public static StoreVolume getById(short id)
  {
    return new VolumeManager().getById(String.valueOf(id));
  }

  public static ArrayList<StoreVolume> getByType(short type)
  {
    return new ArrayList<StoreVolume>(new VolumeManager().getByType(type));
  }

  public static StoreVolume getVolumeByName(String name)
  {
    return new VolumeManager().getVolumeByName(name);
  }

  public static StoreVolume getCurrentSecondaryMessageVolume()
  {
    return new VolumeManager().getCurrentSecondaryMessageVolume();
  }

  public static boolean hasSecondaryMessageVolume()
  {
    return new VolumeManager().getCurrentSecondaryMessageVolume() != null;
  }

  public String getId()
  {
    return String.valueOf(mId);
  }

  short getShortId()
  {
    return mId;
  }

  public short getType()
  {
    return mType;
  }

  public String getName()
  {
    return mName;
  }

  public String getRootPath()
  {
    return mRootPath;
  }

  public boolean getCompressBlobs()
  {
    return mCompressBlobs;
  }

  public long getCompressionThreshold()
  {
    return mCompressionThreshold;
  }

  /**
   * The mailbox's directory on the volume: <root>/<id >> 12>/<id>/msg for blobs, .../index for
   * an index.
   */
  public String getMailboxDir(int mailboxId, short type)
  {
    return mRootPath + File.separator + (mailboxId >> 12) + File.separator + mailboxId + File.separator
      + (type == TYPE_INDEX ? "index" : "msg");
  }

  @Override
  public String toString()
  {
    return "volume " + mId + " (" + mName + ", type " + mType + ", " + mRootPath + ")";
  }
}
