/*
 * Error for a search string that is too short; it stores the string under "searchString".
 */
package com.jalretia.lib.Error;

public class SearchStringTooShortError extends ZxError
{
  public SearchStringTooShortError( String searchString )
  {
    super( ErrorCodes.SEARCH_STRING_TOO_SHORT );
    setDetail( "searchString", searchString );
  }
}
