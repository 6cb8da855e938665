/*
 * Writes or deletes several attributes on one config object. Each key of the "values" JSON object
 * names an attribute, and its entry holds either "delete": true or a string "value" that
 * AttributeConverter parses. A failure to resolve the object is returned as an encoded exception
 * before anything is written. InvalidValueForAttributeError is collected per attribute, so the
 * other attributes are still written; other exceptions in the loop are not caught here.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeConverter;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;

public class SetConfigurationHandler extends ZEPAPIHandler {

  private final ConfigObjectAccessor mConfigObjectAccessor;
  private final ConfigProvider mConfigProvider;
  private final AttributeList mAttributeList;

  @Inject
  public SetConfigurationHandler(final ConfigObjectAccessor configObjectAccessor,
                                 final ConfigProvider configProvider,
                                 final AttributeList attributeList) {

    mConfigObjectAccessor = configObjectAccessor;
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context)
    throws ZxError, JSONException {

    final ObjectId configWriter;
    try {
      configWriter =  mConfigProvider.getObjectId( context );
    } catch( Exception e ) {
      return encodeException( e );
    }

    final JSONArray errors = new JSONArray();

    final JSONObject jsonObject = context.getJSONObject( "values" );
    for( String attributeName : jsonObject.keySet() ) {

      final Attribute attribute = mAttributeList.valueOf( attributeName );
      // delete wins over value: an entry with both set is deleted and its value ignored.
      final boolean toBeDeleted =  jsonObject.getJSONObject( attributeName ).optBoolean("delete", false );
      if( toBeDeleted ) {
        attribute.delete(
          configWriter, mConfigObjectAccessor);
        // Skips the write so a deleted attribute is not immediately written back.
        continue;
      }
      final String value = jsonObject.getJSONObject( attributeName ).getString( "value" );
      try {
        attribute.write(
          configWriter,
          mConfigObjectAccessor,
          AttributeConverter.valueFromString( attribute, value ) );
      } catch (InvalidValueForAttributeError e) {
        final JSONObject error = new JSONObject();
        error.put("attribute", e.getAttribute());
        error.put("value", e.getValue());
        error.put("message", e.getError());
        errors.put(error);
      }
    }

    final ZEPAPIResponse response = new ZEPAPIResponse();
    // With at least one rejected value, the body carries "ok": true plus an errors array of
    // {attribute, value, message}, so a partial failure still reports ok. For example, two
    // attributes with one bad value leave one written and one error entry. With no errors, no body
    // is set.
    if(!errors.isEmpty()) {
      final JSONObject responseErrors = new JSONObject();
      responseErrors.put("ok", true);
      responseErrors.put("errors", errors);
      response.set(responseErrors);
    }

    return response.setOk();
  }
}
