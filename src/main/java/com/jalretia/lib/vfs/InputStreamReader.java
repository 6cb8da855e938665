package com.jalretia.lib.vfs;

import com.jalretia.lib.activities.ActivityManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * A FileStreamReader over a stream that is already open. The stream cannot be opened a second
 * time, so only a seek back to the start right after the first read succeeds.
 */
public class InputStreamReader extends FileStreamReaderImpl
{
  public InputStreamReader(ActivityManager activityManager, final InputStream inputStream)
  {
    super(activityManager, new InputStreamProvider()
    {
      private boolean mOpened = false;

      @Override
      public InputStream open() throws VfsError
      {
        if (mOpened)
        {
          throw new VfsError(new IOException("The stream cannot be read again"));
        }
        mOpened = true;
        return inputStream;
      }
    });
  }
}
