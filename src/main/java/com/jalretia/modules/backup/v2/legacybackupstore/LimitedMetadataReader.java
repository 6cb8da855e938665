/*
 * Reads a JSON metadata file for restore. It returns the whole file when it fits the server's
 * configured limit, and otherwise returns only a head and a tail joined together. Both cut points
 * come from streaming the file through a Jackson parser while counting nested objects, so each cut
 * falls right after a closing brace.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.modules.config.papi.ConfigProvider;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;

import org.openzal.zal.Provisioning;

public class LimitedMetadataReader
{
  private final JsonFactory mJsonFactory;
  private final Provisioning mProvisioning;
  private final ServerConfig mServerConfig;

  @Inject
  public LimitedMetadataReader(
      Provisioning provisioning,
      ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mJsonFactory = new JsonFactory();
  }

  public Future<byte[], VfsError> read(File file)
      /**
       * Read the JSON metadatafile making sure not to read more than
       * serverConfig.getMaxMetadataSize(server) bytes.
       * The metadata file may be a pretty file with many indexed messages, but we want to make
       * sure the backup restore process doesn't break because of it.
       */
  {
    long size;
    try {
      size = file.size().syncAndGet();
    } catch (VfsError vfsError) {
      return new VfsPromise<byte[]>().setFailure(vfsError);
    }
    final long maxMetadataSize =
        mServerConfig.getMaxMetadataSize(mProvisioning.getLocalServer());
    if (size <= maxMetadataSize) {
      return file.readAll();
    }
    // The tail starts no earlier than this offset; for a 10000-byte file and a 4000 limit it is
    // 6000.
    final long lastPartIndex =
        size - maxMetadataSize;
    JsonParser jsonParser;
    InputStream inputStream = null;
    // The limit is only the initial capacity; the buffer grows if head plus tail exceed it.
    ByteBuf mBackupMessageContent = Unpooled.buffer((int) maxMetadataSize);
    final VfsPromise<byte[]> promise = new VfsPromise<byte[]>();
    try {
      inputStream = file.openInputStreamWrapper();
      jsonParser = mJsonFactory.createParser(inputStream);
      // The root START_OBJECT is read before the loop and not counted. The loop therefore stops at
      // the end of the first object nested in the root, or at the root's own end if it has none.
      JsonToken token = jsonParser.nextToken();
      int openedJsonLevels = 0;
      while (token != null
          && (!JsonToken.END_OBJECT.equals(token) || openedJsonLevels > 0)) {
        token = jsonParser.nextToken();
        if (JsonToken.START_OBJECT.equals(token)) {
          openedJsonLevels++;
        }
        if (JsonToken.END_OBJECT.equals(token)) {
          openedJsonLevels--;
        }
      }
      inputStream.reset();
      mBackupMessageContent
          .writeBytes(inputStream, (int) jsonParser.getCurrentLocation().getByteOffset());
      inputStream.reset();
      jsonParser = mJsonFactory.createParser(inputStream);
      token = jsonParser.nextToken();
      openedJsonLevels = 0;
      // Re-parses from the start at least up to lastPartIndex, then continues until an object
      // directly inside the root, or the root, closes.
      while (jsonParser.getCurrentLocation().getByteOffset() < lastPartIndex
          || (token != null
          && (!JsonToken.END_OBJECT.equals(token) || openedJsonLevels > 0))) {
        token = jsonParser.nextToken();
        if (JsonToken.START_OBJECT.equals(token)) {
          openedJsonLevels++;
        }
        if (JsonToken.END_OBJECT.equals(token)) {
          openedJsonLevels--;
        }
      }
      inputStream.reset();
      // The tail runs from that offset to the end: in the example, a cut at byte 6200 adds 3800
      // bytes.
      inputStream.skip(
          jsonParser.getCurrentLocation().getByteOffset()
      );
      mBackupMessageContent
          .writeBytes(
              inputStream,
              (int) (size - jsonParser.getCurrentLocation().getByteOffset())
          );
    } catch (Exception e) {
      // Any parse or copy failure fails the promise; the stream is closed either way.
      return promise.setFailure(e);
    } finally {
      ZEUtils.closeQuietly(inputStream);
    }
    final long length = mBackupMessageContent.writerIndex();
    final byte[] bytes = new byte[(int)length];
    mBackupMessageContent.readBytes(bytes);
    return promise.setSuccess(bytes);
  }

}
