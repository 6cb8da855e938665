/*
 * Gives callers a BlobMoverExceptionReceiver through its single method, create.
 */
package com.jalretia.modules.powerstore.hsm;

public interface BlobMoverExceptionReceiverFactory
{
  public BlobMoverExceptionReceiver create();
}
