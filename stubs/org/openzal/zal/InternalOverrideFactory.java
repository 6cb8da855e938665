/*
 * Stand-in for the host mail server's ZAL layer: the host's InternalOverrideFactory, which turns an
 * extension's overrides into the host's internal types. The stand-in store takes a BlobBuilder as
 * it is, so the builder is its own internal form.
 */
package org.openzal.zal;

public class InternalOverrideFactory
{
  public static Object wrapBlobBuilder(BlobBuilder blobBuilder)
  {
    return blobBuilder;
  }
}
