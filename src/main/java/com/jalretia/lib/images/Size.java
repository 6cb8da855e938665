package com.jalretia.lib.images;

import java.awt.image.BufferedImage;

/**
 * Width and height of an image, in pixels.
 */
public class Size {
  public final int width;
  public final int height;

  public Size(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public Size(final BufferedImage image) {
    this(image.getWidth(), image.getHeight());
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  /**
   * True when neither side is longer than max.
   */
  public boolean withinLimit(final int max) {
    return width <= max && height <= max;
  }

  /**
   * The same proportions with the longer side equal to max; no side shorter than 1.
   */
  public Size resizeToMax(final int max) {
    if (width >= height) {
      return new Size(max, Math.max(1, (int) ((long) height * max / width)));
    }
    return new Size(Math.max(1, (int) ((long) width * max / height)), max);
  }
}
