package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * Reads only the mandatory parameters, so the start action of a command can be checked before
 * the rest of its arguments.
 */
public class ZxStartParameterParser extends ZxDefaultParser {

   public ZxStartParameterParser(ZxCLIParameter[] schema) {
      super(schema);
   }

   @Override
   public void applySchema(JSONObject request, String[] args) throws InvalidSyntaxError {
      applyMandatory(request, args);
   }
}
