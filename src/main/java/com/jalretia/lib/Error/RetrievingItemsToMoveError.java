/*
 * Error for items to move that could not be retrieved; it passes free text through under
 * "details".
 */
package com.jalretia.lib.Error;

public class RetrievingItemsToMoveError extends ZxError
{
  public RetrievingItemsToMoveError(String details)
  {
    super( ErrorCodes.ERROR_RETRIEVING_ITEMS_TO_MOVE );
    setDetail( "details", details );
  }
}
