/*
 * Error for an account item that cannot be found in a file under a path; it records item, account,
 * file and path as separate details.
 */
package com.jalretia.lib.Error;

public class UnableToFindAccountItemInPathError extends ZxError {
    public UnableToFindAccountItemInPathError(String item,String account,String file,String path) {
        super(ErrorCodes.UNABLE_TO_FIND_ACCOUNT_ITEM_IN_PATH);
        setDetail("item",item);
        setDetail("account",account);
        setDetail("file",file);
        setDetail("path",path);
    }
}
