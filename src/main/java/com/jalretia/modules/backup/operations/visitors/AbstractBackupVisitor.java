package com.jalretia.modules.backup.operations.visitors;

import com.jalretia.lib.visitors.Visitor;
import com.jalretia.modules.backup.v2.BackupObject;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;

/**
 * A visitor of the accounts or items a backup accessor reads, with the accessors of their content.
 * The child set with setChild visits each entry after this one: a backup visitor child gets the
 * content accessors too, any other visitor gets the entry alone.
 */
public abstract class AbstractBackupVisitor<T extends BackupObject> implements Visitor<T>
{
  private static final ReadInfo sNoReadInfo = new ReadInfo() {};

  private Visitor mChild = null;

  protected abstract void _visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception;

  @SuppressWarnings("unchecked")
  public void visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    _visit(entry, contentAccessorFactory, readInfo);
    if (mChild instanceof AbstractBackupVisitor)
    {
      ((AbstractBackupVisitor<T>) mChild).visit(entry, contentAccessorFactory, readInfo);
    }
    else if (mChild != null)
    {
      mChild.visit(entry);
    }
  }

  /**
   * Visits an entry that comes without content.
   */
  @Override
  public void visit(T entry) throws Exception
  {
    visit(entry, StubContentAccessorFactory.sStubContentAccessorFactory, sNoReadInfo);
  }

  @Override
  public void onEnterVisit()
  {
    if (mChild != null)
    {
      mChild.onEnterVisit();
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
  public Visitor setChild(Visitor visitor)
  {
    mChild = visitor;
    return visitor;
  }
}
