/*
 * Checks that CheckBlobResultStore keeps apart two results whose item id and revision would join
 * into the same digits: 42 with 3 and 4 with 23 both read 423.
 */
package com.jalretia.modules.powerstore;

import org.junit.jupiter.api.Test;
import org.openzal.zal.MailboxData;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CheckBlobResultStoreTest
{
  /**
   * Builds an UNEXPECTED result on mailbox 2; between calls only the item id and revision differ.
   */
  private static CheckBlobResult unexpected(int itemId, int revision)
  {
    return new CheckBlobResult(CheckBlobResult.Status.UNEXPECTED, "unexpected",
      new BlobInfoFromDb(new MailboxData(2), ZimbraItemData.of(itemId, revision), 0, "", false, null));
  }

  @Test
  void blobsWhoseIdAndRevisionDigitsReadAlikeAreKeptApart()
  {
    CheckBlobResultStore store = new CheckBlobResultStore();
    store.addResult(unexpected(42, 3));
    store.addResult(unexpected(4, 23));

    assertEquals(2, store.getStoreSize());
  }
}
