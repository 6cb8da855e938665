/*
 * Stand-in for the host mail server's ZAL layer: ItemStatus, the change sequence and date
 * (milliseconds) an item had when a device last saw it.
 */
package org.openzal.zal;

public class ItemStatus
{
  public final int  sequence;
  public final long date;

  public ItemStatus(int sequence, long date)
  {
    this.sequence = sequence;
    this.date = date;
  }
}
