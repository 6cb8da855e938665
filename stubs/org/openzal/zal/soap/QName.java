/*
 * Stand-in for the host mail server's ZAL layer: QName, the name of a SOAP request or response
 * element: its local part and its namespace.
 */
package org.openzal.zal.soap;

import java.util.Objects;

public class QName
{
  private final String mLocalPart;
  private final String mNamespace;

  public QName(String localPart, String namespace)
  {
    mLocalPart = localPart;
    mNamespace = namespace;
  }

  public String getLocalPart()
  {
    return mLocalPart;
  }

  public String getNamespace()
  {
    return mNamespace;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof QName && mLocalPart.equals(((QName) other).mLocalPart)
      && Objects.equals(mNamespace, ((QName) other).mNamespace);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mLocalPart, mNamespace);
  }

  @Override
  public String toString()
  {
    return "{" + mNamespace + "}" + mLocalPart;
  }
}
