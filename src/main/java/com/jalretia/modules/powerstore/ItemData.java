package com.jalretia.modules.powerstore;

/**
 * An item whose blob lives in a store: a mail item (ZimbraItemData) or a Drive node
 * (DriveItemData). interpret dispatches to the interpreter method matching the kind of item.
 */
public interface ItemData
{
  int getRevision();

  boolean isRevision();

  String getStringId();

  <T, S extends Throwable> T interpret(Interpreter<T, S> interpreter) throws S;

  /**
   * A kind the interpreter does not handle is refused.
   */
  interface Interpreter<T, S extends Throwable>
  {
    default T interpret(ZimbraItemData item) throws S
    {
      throw new UnsupportedOperationException("Unexpected item " + item);
    }

    default T interpret(DriveItemData item) throws S
    {
      throw new UnsupportedOperationException("Unexpected item " + item);
    }
  }

  interface InterpreterNoException<T> extends Interpreter<T, RuntimeException>
  {
  }

  /**
   * For callers that act on some kinds only: the others are skipped and give null.
   */
  abstract class DefaultInterpreterNoException<T> implements InterpreterNoException<T>
  {
    @Override
    public T interpret(ZimbraItemData item)
    {
      return null;
    }

    @Override
    public T interpret(DriveItemData item)
    {
      return null;
    }
  }
}
