/*
 * Frames a two-way packet protocol over a socket. Each packet is three version bytes, a 4-byte
 * length and that many UTF-8 JSON bytes. Then come zero or more data streams, each an int id, one
 * encoding byte and int-length chunks ended by a zero length. An int -1 ends the packet, and three
 * 255 bytes in place of a version signal closing. writeHeader, writeStream and writeEndOfPacket
 * build outgoing packets, while readPacket reads a header and nextDataStream or consumeStreams
 * drain its streams. The -1 must be consumed before the next readPacket, and close() exchanges the
 * 255 markers before closing the socket.
 */
package com.jalretia.lib;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.InvalidEOSError;
import com.jalretia.lib.Error.InvalidJSONPacketError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.InvalidStreamEncodingError;
import com.jalretia.lib.Error.InvalidZEPacketHeaderError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.utils.JalretiaVersion;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.openzal.zal.lib.Version;

public class ZELinkStream implements Closeable
{
  private JSONObject      mJSON;
  private final Socket    mSocket;
  private DataInputStream mInputStream;
  private DataOutputStream mOutputStream;
  /**
   * True once the -1 marker of the last received packet has been consumed. readPacket clears it
   * after reading a header, and nextDataStream or readPacket's own check sets it again.
   */
  private boolean         mReadEOS                = true;
  /**
   * Millisecond timestamp refreshed by each read and write call, so callers can detect idle
   * connections.
   */
  private long            mLastActivity;
  private String          mHostname;
  /**
   * Sink used by consumeStreams to discard unread stream data.
   */
  private OutputStream    mNullOutputStream;
  /**
   * Version bytes of the last received header; 0.0.0 until the first packet arrives.
   */
  private JalretiaVersion mRemoteVersion;

  static public final int sIDLE_TIMEOUT           = 30000;
  /**
   * Only PLAIN_ENCODING is accepted when reading, and both writeStream methods emit it.
   */
  static public final byte PLAIN_ENCODING         = 64;
  static public final byte GZIP_ENCODING          = 65;
  /**
   * Marks the end of a packet in the position where a stream id would otherwise come.
   */
  static public final int EOF_OF_STREAM           = -1;
  private static final int BUFFER_SIZE            = 8192;

  /**
   * Cleared when the peer's close marker arrives, so close() does not wait for a second marker.
   */
  private boolean mWaitForClose       = true;
  /**
   * False between writeHeader and writeEndOfPacket, so the -1 marker is written once per packet.
   */
  private boolean mEndOfPacketSent    = true;

  public void clearTimeout()
  {
    try
    {
      // A timeout of 0 makes socket reads block indefinitely; a failure to set it is ignored.
      mSocket.setSoTimeout(0);
    }
    catch (SocketException e)
    {
    }
  }

  public void setTimeout(int timeoutMs) {
    try
    {
      mSocket.setSoTimeout(timeoutMs);
    }
    catch(SocketException exception) {
      ZELog.core.warn(String.format("Unable to set the %d timeout for the ZxLink stream. %s",timeoutMs, ZEUtils.exceptionToString(exception)));
    }
  }

  public void setDefaultTimeout() {
    try
    {
      // 35000 ms, which is the idle timeout plus a 5 second margin.
      mSocket.setSoTimeout(sIDLE_TIMEOUT + 5000);
    }
    catch(SocketException exception) {
      ZELog.core.err(String.format("Unable to set the %d timeout for the ZxLink stream. %s",sIDLE_TIMEOUT+5000, ZEUtils.exceptionToString(exception)));
    }
  }

  public void sendKeepAliveAndReadReply() throws InvalidPacketError
  {
    // The reply must be a full packet whose JSON has keep-alive set to true; a close marker or any
    // other header throws. The reply's end marker is left for the next readPacket to consume.
    writeHeader(new JSONObject().put("keep-alive", true));
    writeEndOfPacket();
    if(!readPacket())
    {
      throw new InvalidJSONPacketError();
    }
    if(!getJSON().optBoolean("keep-alive", false))
    {
      throw new InvalidJSONPacketError();
    }
  }

  public String getHostName()
  {
    return mHostname;
  }

  public String getSourceHost()
  {
    InetAddress remoteSocketAddress =  mSocket.getInetAddress();
    if (remoteSocketAddress != null) {
      // Returns an empty string when the socket is not connected, because getInetAddress then
      // returns null.
      return remoteSocketAddress.getHostName();
    } else {
      return "";
    }
  }

  public JalretiaVersion getRemoteVersion()
  {
    return mRemoteVersion;
  }

  /**
   * Reads one data stream's chunk sequence from the shared input. It must be read to its end
   * before the outer stream reads the next stream id or end marker.
   */
  static public class ZEProtocolDataStream extends InputStream
  {
    int     mId;
    byte    mEncoding;
    boolean mRead;
    /**
     * Bytes remaining in the current chunk; 0 means the next read starts by reading a chunk
     * length.
     */
    int     mChunkLeft;
    DataInputStream mStream;

    @VisibleForTesting
    public ZEProtocolDataStream(DataInputStream inputStream) throws InvalidPacketError
    {
      this(1, inputStream);
    }

    protected ZEProtocolDataStream(int id, DataInputStream inputStream) throws InvalidPacketError
    {
      try
      {
        mId         = id;
        mRead       = false;
        mChunkLeft  = 0;
        mStream     = inputStream;
        // The encoding byte follows the stream id, which the caller has already read.
        mEncoding   = mStream.readByte();

        if( mEncoding != PLAIN_ENCODING )
        {
          throw new InvalidStreamEncodingError(mEncoding);
        }
      }
      catch (IOException ex)
      {
        InvalidPacketError newEx = new PAPIStreamConnectionError();
        newEx.initCause(ex);
        throw newEx;
      }
    }

    /**
     * Read ZxLink stream
     * @return Data
     */
    public byte[] getContent() throws InvalidPacketError
    {
      // Grows the result by copying it into a new array after each read. For example, chunks of 5
      // and 3 bytes followed by a zero length give one read of 8, then -1, so the result is an
      // 8-byte array. A stream with no chunks returns an empty array, and one already fully read
      // returns null.
      byte[] buffer     = new byte[BUFFER_SIZE];
      byte[] content    = null;
      int size          = 0;
      try
      {
        for(;;)
        {
          int r = read(buffer, 0, BUFFER_SIZE);
          if( r < 0 )
          {
            break;
          }

          size += r;
          byte[] newContent = new byte[size];
          if( content != null )
          {
            System.arraycopy(content, 0, newContent, 0, size-r);
          }

          System.arraycopy(buffer, 0, newContent, size-r, r);
          content = newContent;
        }
      }
      catch (IOException ex)
      {
        InvalidPacketError newEx = new PAPIStreamConnectionError();
        newEx.initCause(ex);
        throw newEx;
      }
      return content;
    }

    @Override
    public int read( byte[] buffer ) throws IOException
    {
      return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int size) throws IOException
    {
      if(mRead)
      {
        return -1;
      }

      // read is the write position in buffer, starting at offset, and the return value is the
      // number of bytes copied. Reaching the zero-length terminator or EOF ends the stream: this
      // call returns what it copied, possibly 0, and later calls return -1.
      int read = offset;
      while( size > 0 )
      {
        if( mChunkLeft == 0 )
        {
          int len;
          try
          {
            len = mStream.readInt();
          }
          catch (EOFException e)
          {
            mRead = true;
            return read - offset;
          }

          if( len == 0 )
          {
            mRead = true;
            return read - offset;
          }

          mChunkLeft = len;
        }

        // Copies at most the rest of the current chunk, so one call can span several chunks. With
        // size 10 and chunks of 4 and 8, it copies 4, reads the next length, copies 6 and leaves 2
        // in mChunkLeft.
        int minor       = mChunkLeft > size ? size : mChunkLeft;
        mStream.readFully(buffer, read, minor);

        read       += minor;
        mChunkLeft -= minor;
        size       -= minor;
      }

      return read - offset;
    }

    public boolean isRead()
    {
      return mRead;
    }

    @Override
    public int read() throws IOException
    {
      if( mRead )
      {
        return -1;
      }

      if( mChunkLeft == 0 )
      {
        int len;
        try
        {
          len = mStream.readInt();
        }
        catch (EOFException e)
        {
          mRead = true;
          return -1;
        }

        if( len == 0 )
        {
          mRead = true;
          return -1;
        }

        mChunkLeft = len;
      }

      // Masked to 0..255 so that a data byte is never confused with the -1 end value.
      int data = mStream.readByte() & 0xFF;

      mChunkLeft--;
      return data;
    }
  }

  public long getLastActivityTimeStamp()
  {
    return mLastActivity;
  }

  public void renewLastActivity()
  {
    mLastActivity = System.currentTimeMillis();
  }

  public ZELinkStream( Socket stream, String hostname ) throws InvalidPacketError
  {
    mSocket         = stream;
    mJSON           = null;
    mNullOutputStream = new NullOutputStream();

    renewLastActivity();

    mHostname       = hostname;
    mRemoteVersion  = new JalretiaVersion(0, 0, 0);
    try
    {
      // The input is buffered, which consumeStreams relies on for mark and reset.
      mInputStream    = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
      mOutputStream   = new DataOutputStream(mSocket.getOutputStream());
    }
    catch (Exception ex)
    {
      InvalidPacketError newEx = new UnableToCommunicateWithServerError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public JSONObject getJSON()
  {
    return mJSON;
  }

  public boolean readPacket() throws InvalidPacketError
  {
    try
    {
      // A closed socket yields an empty JSON object and false, the same result as a close marker.
      if( mSocket.isClosed() )
      {
        mJSON = new JSONObject();
        return false;
      }

      renewLastActivity();

      // Pending output is flushed first, so a request written just before is sent before this call
      // blocks waiting for the reply.
      mOutputStream.flush();

      // The previous packet's -1 must come next. Unread streams make this throw InvalidEOSError,
      // so they must be drained first.
      if( !mReadEOS )
      {
        int EOP = mInputStream.readInt();
        if( EOP != EOF_OF_STREAM )
        {
          throw new InvalidEOSError(EOP);
        }
        mReadEOS = true;
      }

      int major       = mInputStream.readUnsignedByte();
      int minor       = mInputStream.readUnsignedByte();
      int micro       = mInputStream.readUnsignedByte();

      // Three 255 bytes are the peer's close marker, and close() then skips waiting for it.
      if( major == 255 && minor == 255  && micro == 255 )
      {
        mWaitForClose = false;
        mJSON         = new JSONObject();
        return false;
      }

      mRemoteVersion  = new JalretiaVersion(major, minor, micro);
      int JSONLen     = mInputStream.readInt();
      if( JSONLen < 0 )
      {
        throw new InvalidZEPacketHeaderError(0, JSONLen);
      }
      // The initial capacity is capped at BUFFER_SIZE so a large declared length is not allocated
      // up front. The loop reads at most 8192 bytes at a time, so 20000 bytes arrive as 8192, 8192
      // and 3616.
      ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream(Math.min(JSONLen, BUFFER_SIZE));
      byte[] chunk = new byte[BUFFER_SIZE];
      int read = 0;
      while( read < JSONLen )
      {
        int tmp = mInputStream.read(chunk, 0, Math.min(BUFFER_SIZE, JSONLen - read));
        if(tmp == -1) {
          break;
        }
        jsonBuffer.write(chunk, 0, tmp);
        read += tmp;
      }

      // A short read caused by early end of input is reported with both the actual and the
      // declared length.
      if(read != JSONLen) {
        throw new InvalidZEPacketHeaderError(read, JSONLen);
      }
      mJSON = JSONObject.fromString(new String(jsonBuffer.toByteArray(), "UTF-8"));

      // The streams and -1 marker of this packet are now pending and must be read next.
      mReadEOS        = false;
      return true;
    }
    catch ( JSONException ex )
    {
      InvalidPacketError newEx = new InvalidJSONPacketError();
      newEx.initCause(ex);
      throw newEx;
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public ZEProtocolDataStream nextDataStream() throws InvalidPacketError
  {
    try
    {
      renewLastActivity();
      int streamId = mInputStream.readInt();
      // -1 means there are no more streams, and the packet's end marker is consumed here.
      if( streamId == EOF_OF_STREAM )
      {
        mReadEOS = true;
        return null;
      }

      return new ZEProtocolDataStream(streamId, mInputStream);
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void writeHeader(JSONObject json) throws InvalidPacketError
  {
    writeHeader(json.toString());
  }

  public void writeHeader(String jsonString) throws InvalidPacketError
  {
    try {
      writeHeader(jsonString.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
  }

  public void writeHeader(byte[] jsonBuffer) throws InvalidPacketError
  {
    try
    {
      renewLastActivity();
      // Reopens the packet so that the next writeEndOfPacket writes the -1 marker.
      mEndOfPacketSent = false;

      // Outgoing headers carry the local version, which the peer's readPacket records as its
      // remote version.
      Version jalretiaVersion = JalretiaVersion.current;

      mOutputStream.writeByte(jalretiaVersion.getMajor());
      mOutputStream.writeByte(jalretiaVersion.getMinor());
      mOutputStream.writeByte(jalretiaVersion.getMicro());
      mOutputStream.writeInt(jsonBuffer.length);
      mOutputStream.write(jsonBuffer);
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void writeStream(int id, InputStream istream) throws InvalidPacketError
  {
    try
    {
      renewLastActivity();
      mOutputStream.writeInt(id);
      // Data is written as one chunk per input read, and a zero length then closes the stream.
      mOutputStream.writeByte(PLAIN_ENCODING);
      byte[] buffer         = new byte[BUFFER_SIZE];
      for(;;)
      {
        int read = istream.read(buffer, 0, BUFFER_SIZE);
        if( read == -1 )
        {
          break;
        }
        mOutputStream.writeInt(read);
        mOutputStream.write(buffer, 0, read);
      }
      mOutputStream.writeInt(0);
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void writeStream( int id, byte[] buffer ) throws InvalidPacketError
  {
    try
    {
      renewLastActivity();
      mOutputStream.writeInt(id);
      mOutputStream.writeByte(PLAIN_ENCODING);
      // An empty buffer writes no chunk, because a zero-length chunk would already act as the
      // terminator.
      if( buffer.length > 0 )
      {
        mOutputStream.writeInt(buffer.length);
        mOutputStream.write(buffer, 0, buffer.length);
      }
      mOutputStream.writeInt(0);
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void consumeStreams()
  {
    ZEProtocolDataStream istream  = null;
    int timeout = 0;
    try
    {
      timeout = mSocket.getSoTimeout();
      // Peeks at 4 bytes with a 250 ms timeout. If nothing arrives, the timeout exception skips
      // draining; otherwise reset() puts those bytes back so that nextDataStream reads them as the
      // stream id.
      mInputStream.mark(4);
      mSocket.setSoTimeout(250);
      mInputStream.readInt();
      mInputStream.reset();
      mSocket.setSoTimeout(timeout);

      istream = nextDataStream();
      // Each remaining stream is read to its end into the null sink until the -1 marker is
      // reached.
      while( istream != null )
      {
        IOUtils.copy(istream, mNullOutputStream);
        istream = nextDataStream();
      }
    }
    catch (InvalidPacketError e)
    {
    }
    catch (IOException e)
    {
    }
    finally
    {
      ZEUtils.closeQuietly(istream);
      try
      {
        // Restores the caller's timeout even when the peek timed out.
        mSocket.setSoTimeout(timeout);
      }
      catch (SocketException e)
      {
        ZELog.core.err(ZEUtils.exceptionToString(e));
      }
    }
  }

  public void writeEndOfPacket() throws InvalidPacketError
  {
    renewLastActivity();
    // Further calls after the marker has been written do nothing, so callers can call this
    // unconditionally.
    if( mEndOfPacketSent )
    {
      return;
    }

    try
    {
      mEndOfPacketSent = true;
      mOutputStream.writeInt(EOF_OF_STREAM);
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public void flush() throws InvalidPacketError
  {
    try
    {
      mOutputStream.flush();
    }
    catch (IOException ex)
    {
      InvalidPacketError newEx = new PAPIStreamConnectionError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  public boolean isClosed()
  {
    return mSocket.isClosed();
  }

  @Override
  public void close()
  {
    try
    {
      if( !mSocket.isClosed() )
      {
        // Bounds each blocking read during the closing handshake.
        setDefaultTimeout();
        // Reads any pending end marker of the last packet; a mismatch is only logged.
        if( !mReadEOS )
        {
          int EOP = mInputStream.readInt();
          if( EOP != EOF_OF_STREAM )
          {
            ZELog.core.debug("Invalid EOS: " + Integer.toHexString(EOP));
          }
          mReadEOS = false;
        }

        mOutputStream.writeByte( 255 );
        mOutputStream.writeByte( 255 );
        mOutputStream.writeByte( 255 );

        // Waits for the peer's three 255 bytes unless readPacket has already received them.
        if(mWaitForClose)
        {
          int EOP_1 = mInputStream.readUnsignedByte();
          int EOP_2 = mInputStream.readUnsignedByte();
          int EOP_3 = mInputStream.readUnsignedByte();

          if( EOP_1 != 255 || EOP_2 != 255 || EOP_3 != 255 )
          {
            ZELog.core.debug("Invalid End Of Packet");
          }
        }
        // Discards buffered input, then flushes the close marker before closing the socket.
        mInputStream.skipBytes(mInputStream.available() );
        flush();
        mSocket.close();
      }
    }
    catch (Exception ex)
    {
      // Any failure during the handshake still ends with the socket closed.
      try
      {
        mSocket.close();
      }
      catch (IOException e) {}
    }
  }
}
