package com.jalretia.lib;

/**
 * How many files a file operation handled and how many bytes they held.
 */
public class FileOpStatPair
{
  private final long mNumberOfFiles;
  private final long mSize;

  public FileOpStatPair()
  {
    this(0L, 0L);
  }

  public FileOpStatPair(long numberOfFiles, long size)
  {
    mNumberOfFiles = numberOfFiles;
    mSize = size;
  }

  public static FileOpStatPair of(long numberOfFiles, long size)
  {
    return new FileOpStatPair(numberOfFiles, size);
  }

  /**
   * The sum of both counts; neither operand changes.
   */
  public FileOpStatPair add(FileOpStatPair other)
  {
    return new FileOpStatPair(mNumberOfFiles + other.mNumberOfFiles, mSize + other.mSize);
  }

  public long getNumberOfFiles()
  {
    return mNumberOfFiles;
  }

  public long getSize()
  {
    return mSize;
  }
}
