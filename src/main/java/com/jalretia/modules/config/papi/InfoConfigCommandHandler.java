/*
 * Describes configuration attributes. If the request carries an "attribute" parameter, only that
 * attribute is described, matched case-insensitively through AttributeList; otherwise every
 * attribute in the list is. Each entry gives the attribute name, the simple name of its Java type
 * and its default, inside {"attributes": [...]}.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;

import java.util.Collections;
import java.util.List;

public class InfoConfigCommandHandler extends ZEPAPIHandler {

  private final AttributeList mAttributeList;

  @Inject
  public InfoConfigCommandHandler(final AttributeList attributeList)  {
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    final List<Attribute> attributes;
    // The branch depends only on whether the parameter is present; a name that does not match is
    // left to valueOfIgnoreCase to handle.
    if( context.containsParameter( "attribute" ) ) {
      attributes =
        Collections.singletonList(
          mAttributeList.valueOfIgnoreCase( context.getParameter( "attribute" ) ) );
    } else
    {
      attributes = mAttributeList.getList();
    }
    return buildResponse( attributes );
  }

  private ZEPAPIResponse buildResponse(final List<Attribute> attributes) {
    final ZEPAPIResponse response = new ZEPAPIResponse();
    final JSONObject jsonResponse = new JSONObject();
    final JSONArray jsonAttributes = new JSONArray();
    for( Attribute attribute : attributes ) {
      final JSONObject jsonAttribute = new JSONObject();
      jsonAttribute.put( "name", attribute.name() );
      // getSimpleName gives Java class names such as "Long" or "String[]", not the Type labels
      // that GetConfigurationHandler reports.
      jsonAttribute.put( "type", attribute.getType().getSimpleName() );
      jsonAttribute.put( "default", attribute.getDefault() );
      jsonAttributes.put( jsonAttribute );
    }
    jsonResponse.put( "attributes", jsonAttributes );
    return response.setOk().setResponse( jsonResponse );
  }
}
