/*
 * Stand-in for the host mail server's ZAL layer: SearchParams, a query with the item types it
 * looks for.
 */
package org.openzal.zal;

public class SearchParams
{
  private String mQueryString = "";
  private byte[] mTypes       = new byte[0];

  public SearchParams()
  {
  }

  public void setQueryString(String query)
  {
    mQueryString = query;
  }

  public void setTypes(byte[] types)
  {
    mTypes = types;
  }

  String getQueryString()
  {
    return mQueryString;
  }

  byte[] getTypes()
  {
    return mTypes;
  }
}
