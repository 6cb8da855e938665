/*
 * Counts the arguments the mandatory parameters take and requires at least one more before parsing
 * as the default parser does.
 */
package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.AtLeastOneOptionalParameterIsRequiredError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;

/**
 * As the default parser, for commands that need at least one of their optional parameters.
 */
public class AtLeastOneOptionalParametersParser extends ZxDefaultParser {

   public AtLeastOneOptionalParametersParser(ZxCLIParameter[] schema) {
      super(schema);
   }

   @Override
   public void applySchema(JSONObject request, String[] args) throws InvalidSyntaxError {
      // A throwaway request is used only for counting. With one mandatory parameter, args
      // {"start"} gives 1, which is not below the length of 1, so the call fails.
      final int mandatory = applyMandatory(new JSONObject(), args);
      if (args.length <= mandatory) {
         throw new AtLeastOneOptionalParameterIsRequiredError();
      }
      super.applySchema(request, args);
   }
}
