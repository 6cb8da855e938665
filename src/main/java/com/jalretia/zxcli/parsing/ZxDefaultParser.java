package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.MandatoryParametersMissingError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.parsing.parameter.ZxParameterParser;

/**
 * The command line of a command: first the mandatory parameters, by position in schema order,
 * then any optional ones as name/value pairs, names matched ignoring case. For example, with the
 * schema {action(M), notifications(O)}, "start notifications a@example.com" gives action "start"
 * and notifications ["a@example.com"].
 */
public class ZxDefaultParser extends ZxParser {

   protected final ZxCLIParameter[] mSchema;
   protected final ZxParameterParser mParameterParser;

   public ZxDefaultParser(ZxCLIParameter[] schema) {
      mSchema = schema;
      mParameterParser = new ZxParameterParser();
   }

   @Override
   public void applySchema(JSONObject request, String[] args) throws InvalidSyntaxError {
      int n = applyMandatory(request, args);

      while (n < args.length) {
         final String name = args[n];
         final ZxCLIParameter parameter = findOptional(name);
         if (parameter == null) {
            throw new InvalidArgumentTypeError(name, "parameter name");
         }
         if (n + 1 >= args.length) {
            throw new MissingValueForParameterError(name);
         }
         parameter.applyValue(mParameterParser, request, args[n + 1]);
         n += 2;
      }
   }

   /**
    * Applies the mandatory parameters and returns how many arguments they took.
    */
   protected int applyMandatory(JSONObject request, String[] args) throws InvalidSyntaxError {
      int n = 0;
      for (final ZxCLIParameter parameter : mSchema) {
         if (!parameter.isMandatory()) {
            continue;
         }
         if (n >= args.length) {
            throw new MandatoryParametersMissingError();
         }
         parameter.applyValue(mParameterParser, request, args[n]);
         n++;
      }
      return n;
   }

   private ZxCLIParameter findOptional(String name) {
      for (final ZxCLIParameter parameter : mSchema) {
         if (!parameter.isMandatory() && parameter.getName().equalsIgnoreCase(name)) {
            return parameter;
         }
      }
      return null;
   }
}
