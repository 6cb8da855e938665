/*
 * Error for an item whose size and digest could not be computed. It stores the item's string id,
 * revision and volume id. It also stores the owner under a key that depends on which kind of item
 * data it is given.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.ZimbraItemData;

public class UnableToCalculateSizeAndDigestForItemError extends ZxError
{

  public UnableToCalculateSizeAndDigestForItemError( ItemData itemData, String volumeID, String owner )
  {
    super(ErrorCodes.UNABLE_TO_CALCULATE_SIZE_AND_DIGEST_FOR_ITEM);
    setDetail( "itemID", itemData.getStringId() );
    setDetail( "revision", itemData.getRevision() );
    setDetail( "volumeID", volumeID );
    // The owner goes under "mboxID" when interpret calls the ZimbraItemData callback, or under
    // "AccountID" for DriveItemData. The setDetail calls inside the anonymous callbacks act on
    // this error instance.
    itemData.interpret(
      new ItemData.InterpreterNoException<Void>()
      {
        @Override
        public Void interpret( ZimbraItemData item )
        {
          setDetail( "mboxID", owner );
          return null;
        }

        @Override
        public Void interpret( DriveItemData item )
        {
          setDetail( "AccountID", owner );
          return null;
        }
      }
    );

  }
}
