/*
 * The identity of a mail store item for blob handling: an item id, the revision kept by
 * AbsItemData, and a flag for rows of the revision table. ITEM_ID_INTERPRETER reads the id through
 * the interpret dispatch that callers use when binding SQL parameters. Equality and hashing use
 * the id and revision only.
 */
package com.jalretia.modules.powerstore;

import java.util.Objects;

public class ZimbraItemData extends AbsItemData
{
  public static final ItemIdInterpreter ITEM_ID_INTERPRETER = new ItemIdInterpreter( );
  private final int mItemId;
  private final boolean mIsRevision;

  public static class ItemIdInterpreter implements ItemData.InterpreterNoException<Integer>
  {
    /**
     * The constructor is private, so only code inside ZimbraItemData creates instances, as in
     * ITEM_ID_INTERPRETER.
     */
    private ItemIdInterpreter() { }

    @Override
    public Integer interpret(ZimbraItemData item)
    {
      return item.getId();
    }
  }

  public ZimbraItemData(int itemId, int revision)
  {
    super( revision );
    mIsRevision = false;
    mItemId = itemId;
  }

  public ZimbraItemData(int itemId, int revision, boolean isRevision)
  {
    super( revision );
    mIsRevision = isRevision;
    mItemId = itemId;
  }

  public ZimbraItemData(int itemId)
  {
    // With no revision given, the revision is -1.
    this( itemId, -1 );
  }

  public int getId()
  {
    return mItemId;
  }

  @Override
  public boolean isRevision( )
  {
    return this.mIsRevision;
  }

  @Override
  public String getStringId() { return String.valueOf( mItemId ); }

  @Override
  public <T, S extends Throwable> T interpret( ItemData.Interpreter<T, S> interpreter ) throws S
  {
    return interpreter.interpret( this );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;

    if( ! ( obj instanceof ZimbraItemData ) )
      return false;

    ZimbraItemData that = (ZimbraItemData)obj;
    // isRevision is not compared, so (5, 2, true) equals (5, 2, false).
    return that.getId( ) == this.getId( ) && that.getRevision( ) == this.getRevision( );
  }

  @Override
  public int hashCode( )
  {
    return Objects.hash( mItemId, mRevision );
  }

  @Override
  public String toString( )
  {
    // For example, (5, 2, true) gives "5 2" and (5, 2) gives "5".
    return this.mItemId + ( this.mIsRevision ? " " + this.mRevision : "" );
  }

  public static ZimbraItemData of( int itemId, int revision )
  {
    return new ZimbraItemData( itemId, revision );
  }
}
