/*
 * Callback that receives a redolog operation together with its account, change id and item change.
 */
package com.jalretia.lib;

import org.openzal.zal.Account;
import org.openzal.zal.ItemChange;
import org.openzal.zal.Operation;

public interface ZERedologHandler
{
    public void handleRedologOp(Operation op, Account account, int changeId, ItemChange change);
}
