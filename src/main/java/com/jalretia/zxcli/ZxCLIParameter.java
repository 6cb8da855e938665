/*
 * Describes one argument in a command's schema: its local name, the key it is written under in the
 * remote JSON request, whether it is positional and required, and its Java type. Help output reads
 * the example and the default value. applyValue turns a raw argument string into a typed value
 * through a parser and stores it in the request under the remote name, lowercasing strings when
 * asked.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.parsing.parameter.ZxParameterParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameter for a ZxCommand. Every ZxCommand has a schema composed of ZxCLIParameters.
 */
public class ZxCLIParameter {
   private final String mName;
   private final String mRemoteName;
   private final boolean mMandatory;
   private final Class mType;

   private String mPersonalizedExample;
   /**
    * Empty string, not null, when no default is set.
    */
   private String mDefaultValue = "";
   private boolean mToLowerCase = false;

   /**
    * Shared fallback examples keyed by type; only Boolean and Date have one, so other types
    * without a personal example show an empty string.
    */
   private static final Map<Class, String> mDefaultExamples = new HashMap<>();
   static {
      mDefaultExamples.put(Boolean.class, "true|false");
      mDefaultExamples.put(Date.class, "\"dd/MM/yyyy HH:mm:ss\"");
   }

   /**
    * Build a ZxCLIParameter.
    * @param name name this parameter has locally
    * @param remoteName name this parameter has remotely
    * @param mandatory True if it's a positional and required parameter
    * @param type parameter type
    */
   public ZxCLIParameter(String name, String remoteName, boolean mandatory, Class type) {
      mName = name;
      mRemoteName = remoteName;
      mMandatory = mandatory;
      mType = type;
      mPersonalizedExample = null;
   }

   public ZxCLIParameter setDefaultValue(String defaultValue){
      mDefaultValue = defaultValue;
      return this;
   }

   public ZxCLIParameter setToLowerCase(boolean toLowerCase) {
      mToLowerCase = toLowerCase;
      return this;
   }

   public String getDefaultValue(){
      return mDefaultValue;
   }

   public boolean isMandatory() {
      return mMandatory;
   }

   public String getName() {
      return mName;
   }

   public String getRemoteName() {return mRemoteName;}

   public String getExample() {
      if (mPersonalizedExample != null) {
         // A custom example for a String[] parameter gets "[,...]" appended, so "a" shows as
         // "a[,...]" to signal comma-separated values.
         return (mType.equals(String[].class) ? mPersonalizedExample+"[,...]" : mPersonalizedExample);
      }

      final String ret = mDefaultExamples.get(mType);
      if (ret == null) {
         return "";
      }
      return ret;
   }

   public String getDescription() {
      return "No description available yet";
   }

   public Class getType() {
      return mType;
   }

   public ZxCLIParameter setExample(String example) {
      mPersonalizedExample = example;
      return this;
   }

   /**
    * Array types split the argument on commas and parse each piece as the component type, so "x,y"
    * for String[] becomes the JSON array ["x","y"]; any other type is parsed as one whole value.
    */
   public void applyValue(ZxParameterParser parameterParser, JSONObject obj, String parameter) throws InvalidSyntaxError {
      if (mType.isArray()) {
         final String[] params = parameter.split(",");
         final Class subType = mType.getComponentType();
         final JSONArray array = new JSONArray();
         for (String par : params) {
            Object value = parameterParser.getValue(subType, par);
            value = normalizeObject(value);
            array.put(value);
         }
         obj.put(mRemoteName, array);
      }
      else {
         Object value = parameterParser.getValue(mType, parameter);
         value = normalizeObject(value);
         obj.put(mRemoteName, value);
      }
   }

   /**
    * Only String values are lowercased, and only after setToLowerCase(true); other values pass
    * through unchanged.
    */
   private Object normalizeObject(Object value) {
      if (value instanceof String && mToLowerCase) {
         value = ((String) value).toLowerCase();
      }
      return value;
   }
}
