package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToReadWriteFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.File;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Named statistics kept as a JSON object in a file. They are read when created; for a write
 * operation, close writes them back.
 */
public class ZxFileStats
{
  private final File       mFile;
  private final boolean    mWriteOperation;
  private final JSONObject mStats;

  public ZxFileStats(File file, boolean writeOperation) throws ZxError
  {
    mFile = file;
    mWriteOperation = writeOperation;
    try
    {
      if (file.exists().syncAndGet())
      {
        try (InputStream stream = file.openInputStreamWrapper())
        {
          String text = IOUtils.toString(stream, StandardCharsets.UTF_8).trim();
          mStats = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
      }
      else
      {
        mStats = new JSONObject();
      }
    }
    catch (Exception e)
    {
      UnableToReadWriteFileError error = new UnableToReadWriteFileError(file.getPath().toString());
      error.initCause(e);
      throw error;
    }
  }

  /**
   * The value, or null when the statistic was never recorded.
   */
  public Object get(String key)
  {
    return mStats.get(key);
  }

  /**
   * The value as a number; 0 when it was never recorded or is not a number.
   */
  public long getLong(String key)
  {
    return mStats.optLong(key, 0L);
  }

  public void set(String key, Object value)
  {
    mStats.put(key, value);
  }

  public JSONObject getAllStats()
  {
    return new JSONObject(mStats);
  }

  /**
   * Writes the statistics back to the file, for a write operation only.
   */
  public void close() throws UnableToReadWriteFileError
  {
    if (!mWriteOperation)
    {
      return;
    }
    try (OutputStream stream = mFile.openOutputStreamWrapper())
    {
      stream.write(mStats.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      UnableToReadWriteFileError error = new UnableToReadWriteFileError(mFile.getPath().toString());
      error.initCause(e);
      throw error;
    }
  }
}
