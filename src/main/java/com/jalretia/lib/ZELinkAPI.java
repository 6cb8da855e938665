/*
 * Contract for a handler that serves ZxLink requests addressed to the module name it reports.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONObject;

public interface ZELinkAPI
{
  public String getModuleName();
  public void execZxLink(ZELinkStream zeStream,JSONObject jsonRequest) throws Exception;
}
