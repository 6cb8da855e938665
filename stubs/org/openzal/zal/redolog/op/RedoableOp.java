/*
 * Stand-in for the host mail server's ZAL layer: RedoableOp, one logged mailbox operation: its
 * operation code, mailbox, context and the fields it recorded, which extractData writes out in
 * order (Byte, Boolean, Short, Integer, Long, Double, String, String[], byte[] or int[]; an int[]
 * is written as its length followed by each element).
 */
package org.openzal.zal.redolog.op;

import org.openzal.zal.Operation;
import org.openzal.zal.OperationContext;
import org.openzal.zal.redolog.RedoLogOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * In the Zimbra server, RedoableOp is abstract and each operation subclass writes its own data;
 * this stub is one concrete class that writes whatever fields it was given, in order, and throws
 * IOException for any other field type.
 */
public class RedoableOp
{
  private final int mOpCode;
  private final int mMailboxId;
  private final OperationContext mOperationContext;
  private final List<Object> mFields;

  public RedoableOp(Operation operation, int mailboxId, OperationContext operationContext, Object... fields)
  {
    mOpCode = operation.getCode();
    mMailboxId = mailboxId;
    mOperationContext = operationContext;
    mFields = Collections.unmodifiableList(new ArrayList<Object>(Arrays.asList(fields)));
  }

  public int getOpCode()
  {
    return mOpCode;
  }

  public int getMailboxId()
  {
    return mMailboxId;
  }

  public OperationContext getOperationContext()
  {
    return mOperationContext;
  }

  <T> T firstField(Class<T> type)
  {
    for (Object field : mFields)
    {
      if (type.isInstance(field))
      {
        return type.cast(field);
      }
    }
    throw new IllegalStateException(Operation.fromOperationCode(mOpCode) + " holds no " + type.getSimpleName());
  }

  public void extractData(RedoLogOutput output) throws IOException
  {
    for (Object field : mFields)
    {
      if (field instanceof Byte)
      {
        output.writeByte((Byte) field);
      }
      else if (field instanceof Boolean)
      {
        output.writeBoolean((Boolean) field);
      }
      else if (field instanceof Short)
      {
        output.writeShort((Short) field);
      }
      else if (field instanceof Integer)
      {
        output.writeInt((Integer) field);
      }
      else if (field instanceof Long)
      {
        output.writeLong((Long) field);
      }
      else if (field instanceof Double)
      {
        output.writeDouble((Double) field);
      }
      else if (field instanceof String)
      {
        output.writeUTF((String) field);
      }
      else if (field instanceof String[])
      {
        output.writeUTFArray((String[]) field);
      }
      else if (field instanceof byte[])
      {
        output.write((byte[]) field);
      }
      else if (field instanceof int[])
      {
        int[] values = (int[]) field;
        output.writeInt(values.length);
        for (int value : values)
        {
          output.writeInt(value);
        }
      }
      else
      {
        throw new IOException("field of type " + field.getClass().getName() + " can't be written");
      }
    }
  }
}
