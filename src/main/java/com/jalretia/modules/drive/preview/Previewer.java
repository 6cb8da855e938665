package com.jalretia.modules.drive.preview;

import com.google.common.net.MediaType;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;

/**
 * Builds the preview picture of the content of a node, for the content types it accepts and up to
 * the size it accepts.
 */
public interface Previewer {

  /**
   * The pixel sizes a preview is built in.
   */
  enum PreviewSize {
    NORMAL(400, 400);

    private final int mWidth;
    private final int mHeight;

    PreviewSize(int width, int height) {
      mWidth = width;
      mHeight = height;
    }

    public int getWidth() {
      return mWidth;
    }

    public int getHeight() {
      return mHeight;
    }
  }

  FileStreamReader buildPreview(DriveNodeId driveNodeId, PreviewSize previewSize) throws DriveError;

  boolean canGeneratePreview(MediaType mediaType);

  /**
   * The largest content, in bytes, this previewer reads.
   */
  long maxSize();
}
