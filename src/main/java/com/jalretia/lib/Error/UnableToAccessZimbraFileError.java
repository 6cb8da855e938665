/*
 * Operation-blocking error tied to the given ZEOperation; it identifies the file only by the
 * Item's digest, stored under "digest".
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.Item;

public class UnableToAccessZimbraFileError extends OperationBlockingError
{
  public UnableToAccessZimbraFileError( ZEOperation op, Item item )
  {
    super( op, ErrorCodes.UNABLE_TO_ACCESS_ZIMBRA_FILE );
    setDetail( "digest", item.getDigest() );
  }
}
