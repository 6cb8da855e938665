package com.jalretia.lib.Error;

/**
 * The Class ModuleNotLicensed.
 */
public class ModuleNotLicensed extends ZxError {

  /**
   * Instantiates a new module not licensed.
   *
   * @param module module ID for the module that is not licensed
   */
  public ModuleNotLicensed(String module) {
    super(ErrorCodes.MODULE_NOT_LICENSED);
    // Stores the module id as given; the license state is not recorded.
    setDetail("module", module);
  }


}
