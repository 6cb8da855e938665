/*
 * Stand-in for the host mail server's ZAL layer: CreateSavedSearch, the view of a logged create-saved-search operation that
 * reads the new search folder's id from the fields the operation recorded (the first Integer field).
 */
package org.openzal.zal.redolog.op;

public class CreateSavedSearch
{
  private final RedoableOp mOp;

  public CreateSavedSearch(RedoableOp op)
  {
    mOp = op;
  }

  public int getSearchId()
  {
    return mOp.firstField(Integer.class);
  }
}
