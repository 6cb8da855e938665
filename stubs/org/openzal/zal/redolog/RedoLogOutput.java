/*
 * Stand-in for the host mail server's ZAL layer: RedoLogOutput, the sink a RedoableOp writes its
 * fields into, one position per written value (counting from 0). A reader added for a position
 * gets the value written there; a reader added without a position takes the next position after
 * the last one taken, passing over the positions marked with addSkip.
 */
package org.openzal.zal.redolog;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RedoLogOutput
{
  public interface Reader<T>
  {
    void read(int position, T value);
  }

  public static final Reader<Object> SKIP = (position, value) -> {};

  private final Map<Integer, Reader<?>> mReaders = new HashMap<Integer, Reader<?>>();
  private final Set<Integer> mSkips = new HashSet<Integer>();
  private final Deque<Reader<?>> mPending = new ArrayDeque<Reader<?>>();
  private int mNext = 0;
  private int mPosition = 0;

  public <T> RedoLogOutput addReader(int position, Reader<T> reader)
  {
    mReaders.put(position, reader);
    mNext = Math.max(mNext, position + 1);
    return this;
  }

  public <T> RedoLogOutput addReader(Reader<T> reader)
  {
    mPending.addLast(reader);
    return this;
  }

  public RedoLogOutput addSkip(int position)
  {
    mSkips.add(position);
    mNext = Math.max(mNext, position + 1);
    return this;
  }

  @SuppressWarnings("unchecked")
  private void dispatch(Object value)
  {
    int position = mPosition++;
    Reader<Object> reader = (Reader<Object>) mReaders.remove(position);
    if (reader == null && !mSkips.contains(position) && position >= mNext && !mPending.isEmpty())
    {
      reader = (Reader<Object>) mPending.removeFirst();
      mNext = position + 1;
    }
    if (reader != null)
    {
      reader.read(position, value);
    }
  }

  public void writeByte(byte value) throws IOException
  {
    dispatch(value);
  }

  public void writeBoolean(boolean value) throws IOException
  {
    dispatch(value);
  }

  public void writeShort(short value) throws IOException
  {
    dispatch(value);
  }

  public void writeInt(int value) throws IOException
  {
    dispatch(value);
  }

  public void writeLong(long value) throws IOException
  {
    dispatch(value);
  }

  public void writeDouble(double value) throws IOException
  {
    dispatch(value);
  }

  public void writeUTF(String value) throws IOException
  {
    dispatch(value);
  }

  public void writeUTFArray(String[] value) throws IOException
  {
    dispatch(value);
  }

  public void write(byte[] value) throws IOException
  {
    dispatch(value);
  }
}
