/*
 * Assisted-injection factory for DriveImportOperation: the four arguments fill the constructor's
 * @Assisted parameters by matching names, and injection supplies the rest.
 */
package com.jalretia.modules.drive.operations;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;

import java.util.Set;

public interface DriveImportOperationFactory {

  DriveImportOperation createOperation(
      @Assisted("origin") String caller,
      @Assisted("requesterAddress") String requesterAddress,
      @Assisted("target") Set<String> accountList,
      @Assisted("options") Container operationOptions);
}
