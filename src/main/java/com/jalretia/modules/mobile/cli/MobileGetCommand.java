/*
 * Reuses the generic get command for the mobile module by pinning its module name to ZxMobile.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

class MobileGetCommand extends GetCommand {
  
  public MobileGetCommand(ZxCommand parent) {
	  super(parent);
  }
  public String 	getModuleName(){ return "ZxMobile"; }
}
