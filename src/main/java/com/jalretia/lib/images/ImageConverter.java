/*
 * Re-encodes and resizes images with ImageIO and AWT. convertImageToSimpleJpeg decodes the bytes
 * and returns them untouched when the Size check against MAX_SIZE passes. Otherwise it draws a
 * resized RGB copy and encodes it as JPEG, logging and returning an argument-less Optional on
 * undecodable data or an IOException. The generateThumbnail overloads read a stream through
 * InputImageSource, scale and crop to an exact target box on a white background, and encode the
 * result through OutputImageSource in the requested format.
 */
package com.jalretia.lib.images;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageConverter {

  private static final int MAX_SIZE = 512;

  public Optional<byte[]> convertImageToSimpleJpeg(final byte[] rawImage) {
    try {
      final BufferedImage image = ImageIO.read(new ByteArrayInputStream(rawImage));
      // ImageIO.read returns null rather than throwing when no installed reader recognises the
      // bytes, so that case is handled here apart from the IOException path.
      if (image == null) {
        return new Optional<>();
      }
      try {
        final Size size = new Size(image);
        if (size.withinLimit(MAX_SIZE)) {
          // Images that pass the limit check are returned as the caller's original bytes in their
          // original format, not re-encoded as JPEG.
          return new Optional<>(rawImage);
        } else {
          return convertToRawJpeg(resizeImage(image, size.resizeToMax(MAX_SIZE)));
        }
      } finally {
        // Releases any cached resources of the decoded image on both the early return and the
        // resize path.
        image.flush();
      }
    } catch (IOException e) {
      ZELog.core.warn("Unable to convert image: " + ZEUtils.exceptionToString(e));
      return new Optional<>();
    }
  }

  private Optional<byte[]> convertToRawJpeg(final BufferedImage image) throws IOException {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ImageIO.write(image, "jpeg", outputStream);
    return new Optional<>(outputStream.toByteArray());
  }

  private BufferedImage resizeImage(final BufferedImage image, final Size size) {
    // TYPE_INT_RGB has no alpha channel and starts all black, so transparent regions of the source
    // end up black in the JPEG.
    final BufferedImage newImage = new BufferedImage(size.width(), size.height(),
        BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = newImage.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.drawImage(image, 0, 0, size.width(), size.height(), null);
    } finally {
      g.dispose();
    }
    return newImage;
  }

  public ByteArrayOutputStream generateThumbnail(
      final InputStream is,
      final Size size,
      final String format
  ) throws IOException {
    final InputImageSource inputImage = new InputImageSource(is);
    return generateThumbnail(inputImage.readImage(), size, format);
  }

  public ByteArrayOutputStream generateThumbnail(
      final BufferedImage img,
      final Size size,
      final String format
  ) throws IOException {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    final OutputImageSource outputImage = new OutputImageSource(outputStream, format);
    final BufferedImage out = generateThumbnail(img, size);
    outputImage.writeImage(out);
    return outputStream;
  }

  private BufferedImage generateThumbnail(final BufferedImage img, final Size size) {
    // The larger of the two ratios makes the scaled image cover the whole target box. For a source
    // of 800x400 and a target of 200x200, the ratios are 0.25 and 0.5, so the factor is 0.5 and
    // the scaled image is 400x200.
    final double factor = determineImageScale(img.getWidth(), img.getHeight(), size.width,
        size.height);

    final Image tmp = img
                          .getScaledInstance((int) (img.getWidth() * factor),
                              (int) (img.getHeight() * factor),
                              Image.SCALE_SMOOTH);

    final BufferedImage resized = new BufferedImage(size.width, size.height,
        BufferedImage.TYPE_INT_RGB);
    final Graphics2D g2d = resized.createGraphics();
    g2d.setColor(Color.WHITE);
    // The white fill shows only where the scaled image falls short of the box, for example when
    // the int casts above truncate a dimension by a pixel.
    g2d.fillRect(0, 0, size.width, size.height);

    // Drawn at the top-left corner with no offset, so any overflow is cut from the right and
    // bottom. In the 400x200 example, the right 200 columns are lost.
    g2d.drawImage(tmp, 0, 0, null);

    g2d.dispose();

    return resized;
  }

  private double determineImageScale(
      final int sourceWidth, final int sourceHeight, final int targetWidth, final int targetHeight
  ) {
    final double scalex = (double) targetWidth / sourceWidth;
    final double scaley = (double) targetHeight / sourceHeight;

    return Math.max(scalex, scaley);
  }

  static class InputImageSource {

    private final InputStream mInput;

    public InputImageSource(final InputStream input) {
      mInput = input;
    }

    public BufferedImage readImage() throws IOException {
      // createImageInputStream returns null when no stream provider handles the input, hence the
      // explicit check.
      final ImageInputStream iis = ImageIO.createImageInputStream(mInput);
      if (iis == null) {
        throw new IOException("Could not open InputStream.");
      }

      try {
        final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (!readers.hasNext()) {
          throw new IOException("No suitable ImageReader found for source data.");
        }
        // The first reader that claims the data is used, and only image index 0 is read, so later
        // frames of multi-image formats are ignored.
        final ImageReader reader = readers.next();
        try {
          reader.setInput(iis);
          final ImageReadParam irParam = reader.getDefaultReadParam();

          return reader.read(0, irParam);
        } finally {
          reader.dispose();
        }
      } finally {
        iis.close();
      }
    }
  }

  static class OutputImageSource {

    private final OutputStream mOutput;
    private final String mFormat;

    public OutputImageSource(final OutputStream output, final String format) {
      mOutput = output;
      mFormat = format;
    }

    public void writeImage(final BufferedImage img) throws IOException {
      final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(mFormat);
      if (!writers.hasNext()) {
        throw new IOException("No suitable ImageWriter found for " + mFormat);
      }
      final ImageWriter writer = writers.next();
      final ImageWriteParam writeParam = writer.getDefaultWriteParam();
      // Quality 0.9 is applied only for writers that support compression; formats without it are
      // written with default parameters.
      if (writeParam.canWriteCompressed()) {
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(0.9f);
      }

      final ImageOutputStream ios = ImageIO.createImageOutputStream(mOutput);
      if (ios == null) {
        throw new IOException("Could not open OutputStream.");
      }

      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), writeParam);
      writer.dispose();
      // Closing the image output stream pushes its buffered bytes into mOutput; the caller's
      // ByteArrayOutputStream is complete only after this returns.
      ios.close();
    }
  }
}
