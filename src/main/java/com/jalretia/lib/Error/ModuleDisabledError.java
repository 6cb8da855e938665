package com.jalretia.lib.Error;

/**
 * The Class ModuleDisabledError.
 */
public class ModuleDisabledError extends ZxError {

  /**
   * Instantiates a new module disabled error.
   *
   * @param module the id of the module that is disabled
   */
  public ModuleDisabledError(String module) {
    super(ErrorCodes.MODULE_DISABLED);
    // Stores the module id as given under key module.
    setDetail("module", module);
  }


}
