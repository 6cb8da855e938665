/*
 * Callback that receives a ZEOperation through onOperationEnd.
 */
package com.jalretia.lib;

import com.jalretia.lib.operations.ZEOperation;

public interface OperationEndHook
{
  void onOperationEnd(ZEOperation operation);
}
