/*
 * Reports an item type that is not handled and stores the raw type byte as "type".
 */
package com.jalretia.lib.Error;

public class ItemTypeNotYetHandledError extends ZxError {
       public ItemTypeNotYetHandledError(byte type) {
           super(ErrorCodes.ITEM_TYPE_NOT_YET_HANDLED);
           setDetail("type", type);
       }
}
