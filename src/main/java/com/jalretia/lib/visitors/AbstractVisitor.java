package com.jalretia.lib.visitors;

/**
 * A visitor whose subclasses only write _visit; the child, if any, gets each element after it
 * and is entered and left with it.
 */
public abstract class AbstractVisitor<T> implements Visitor<T>
{
  private Visitor<T> mChild = null;

  protected abstract void _visit(T element) throws Exception;

  @Override
  public void onEnterVisit()
  {
    if (mChild != null)
    {
      mChild.onEnterVisit();
    }
  }

  @Override
  public void visit(T element) throws Exception
  {
    _visit(element);
    if (mChild != null)
    {
      mChild.visit(element);
    }
  }

  @Override
  public void onLeaveVisit()
  {
    if (mChild != null)
    {
      mChild.onLeaveVisit();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Visitor setChild(Visitor visitor)
  {
    mChild = visitor;
    return visitor;
  }
}
