package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONObject;

/**
 * Turns a command's arguments into the request it sends.
 */
public abstract class ZxParser {

   /**
    * Puts each argument's value into request, under its parameter's remote name.
    */
   public abstract void applySchema(JSONObject request, String[] args) throws InvalidSyntaxError;
}
