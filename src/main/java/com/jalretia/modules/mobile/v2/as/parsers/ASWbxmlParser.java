package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Pull reader of the WBXML an ActiveSync device sends. next() returns each element as its code
 * page times 256 plus its token (so Sync is 0x05 and FolderSync 0x716), or 1 when the innermost
 * open element ends; hasContent() tells whether the element just read has content. readString,
 * readInt and readBytes read the content of that element and its end, so the next call to next()
 * returns the element that follows it.
 */
public class ASWbxmlParser
{
  private static final int SWITCH_PAGE = 0x00;
  private static final int END         = 0x01;
  private static final int ENTITY      = 0x02;
  private static final int STR_I       = 0x03;
  private static final int LITERAL     = 0x04;
  private static final int EXT_I_0     = 0x40;
  private static final int EXT_I_2     = 0x42;
  private static final int PI          = 0x43;
  private static final int EXT_T_0     = 0x80;
  private static final int EXT_T_2     = 0x82;
  private static final int STR_T       = 0x83;
  private static final int EXT_0       = 0xC0;
  private static final int EXT_2       = 0xC2;
  private static final int OPAQUE      = 0xC3;

  private final byte[] mData;
  private final byte[] mStringTable;
  private int          mPosition;
  private int          mCodePage;
  private boolean      mHasContent;

  public ASWbxmlParser(InputStream inputStream) throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    for (int read; (read = inputStream.read(chunk)) > 0; )
    {
      buffer.write(chunk, 0, read);
    }
    mData = buffer.toByteArray();
    mPosition = 0;
    mCodePage = 0;

    if (mData.length < 4)
    {
      throw new CommandParsingFailed();
    }
    // version, public identifier (0 means one taken from the string table), charset, string table
    readByte();
    int publicId = readMultiByteInt();
    if (publicId == 0)
    {
      readMultiByteInt();
    }
    readMultiByteInt();
    int stringTableLength = readMultiByteInt();
    if (stringTableLength < 0 || mPosition + stringTableLength > mData.length)
    {
      throw new CommandParsingFailed();
    }
    mStringTable = new byte[stringTableLength];
    System.arraycopy(mData, mPosition, mStringTable, 0, stringTableLength);
    mPosition += stringTableLength;
  }

  public boolean hasNext()
  {
    return mPosition < mData.length;
  }

  /**
   * The next element or end of element. Content not read by the caller is skipped.
   */
  public int next() throws IOException
  {
    while (hasNext())
    {
      int token = readByte();
      switch (token)
      {
        case SWITCH_PAGE:
          mCodePage = readByte();
          break;
        case END:
          mHasContent = false;
          return 1;
        case STR_I:
          readInlineString();
          break;
        case STR_T:
        case EXT_T_0:
        case EXT_T_0 + 1:
        case EXT_T_2:
        case ENTITY:
          readMultiByteInt();
          break;
        case OPAQUE:
          skipBytes(readMultiByteInt());
          break;
        case EXT_I_0:
        case EXT_I_0 + 1:
        case EXT_I_2:
          readInlineString();
          break;
        case EXT_0:
        case EXT_0 + 1:
        case EXT_2:
          break;
        case LITERAL:
        case PI:
          throw new CommandParsingFailed();
        default:
          if ((token & 0x80) != 0)
          {
            // Attributes are not used by ActiveSync.
            throw new CommandParsingFailed();
          }
          mHasContent = (token & 0x40) != 0;
          return (mCodePage << 8) | (token & 0x3F);
      }
    }
    throw new CommandParsingFailed();
  }

  public boolean hasContent()
  {
    return mHasContent;
  }

  public String readString() throws IOException
  {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  public int readInt() throws IOException
  {
    return Integer.parseInt(readString().trim());
  }

  /**
   * The text and opaque data of the current element up to its end, which is consumed. An element
   * without content yields nothing and consumes nothing.
   */
  public byte[] readBytes() throws IOException
  {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    if (!mHasContent)
    {
      return content.toByteArray();
    }
    mHasContent = false;
    while (hasNext())
    {
      int token = readByte();
      switch (token)
      {
        case SWITCH_PAGE:
          mCodePage = readByte();
          break;
        case END:
          return content.toByteArray();
        case STR_I:
          content.write(readInlineString());
          break;
        case STR_T:
          content.write(readTableString(readMultiByteInt()));
          break;
        case ENTITY:
          content.write(new String(Character.toChars(readMultiByteInt())).getBytes(StandardCharsets.UTF_8));
          break;
        case OPAQUE:
          int length = readMultiByteInt();
          if (length < 0 || length > mData.length - mPosition)
          {
            throw new CommandParsingFailed();
          }
          content.write(mData, mPosition, length);
          mPosition += length;
          break;
        default:
          // A child element where text was expected.
          throw new CommandParsingFailed();
      }
    }
    throw new CommandParsingFailed();
  }

  /**
   * Skips the content of the current element, children included, and its end.
   */
  public void skip() throws IOException
  {
    if (!mHasContent)
    {
      return;
    }
    int depth = 1;
    while (depth > 0)
    {
      int tag = next();
      if (tag == 1)
      {
        depth--;
      }
      else if (mHasContent)
      {
        depth++;
      }
    }
    mHasContent = false;
  }

  private int readByte() throws IOException
  {
    if (mPosition >= mData.length)
    {
      throw new CommandParsingFailed();
    }
    return mData[mPosition++] & 0xFF;
  }

  private int readMultiByteInt() throws IOException
  {
    int result = 0;
    for (int i = 0; i < 5; i++)
    {
      int b = readByte();
      result = (result << 7) | (b & 0x7F);
      if ((b & 0x80) == 0)
      {
        return result;
      }
    }
    throw new CommandParsingFailed();
  }

  private byte[] readInlineString() throws IOException
  {
    int start = mPosition;
    while (readByte() != 0)
    {
    }
    byte[] value = new byte[mPosition - 1 - start];
    System.arraycopy(mData, start, value, 0, value.length);
    return value;
  }

  private byte[] readTableString(int offset) throws IOException
  {
    if (offset < 0 || offset >= mStringTable.length)
    {
      throw new CommandParsingFailed();
    }
    int end = offset;
    while (end < mStringTable.length && mStringTable[end] != 0)
    {
      end++;
    }
    byte[] value = new byte[end - offset];
    System.arraycopy(mStringTable, offset, value, 0, value.length);
    return value;
  }

  private void skipBytes(int length) throws IOException
  {
    if (length < 0 || length > mData.length - mPosition)
    {
      throw new CommandParsingFailed();
    }
    mPosition += length;
  }
}
