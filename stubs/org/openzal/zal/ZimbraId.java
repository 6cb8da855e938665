/*
 * Stand-in for the host mail server's ZAL layer: ZimbraId, the id of an account as a value.
 */
package org.openzal.zal;

public class ZimbraId
{
  private final String mId;

  public ZimbraId(String id)
  {
    mId = id;
  }

  public String getId()
  {
    return mId;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ZimbraId && mId.equals(((ZimbraId) other).mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }

  @Override
  public String toString()
  {
    return mId;
  }
}
