/*
 * Removes one element from a collection-valued attribute of a config object. The attribute is
 * named by "attribute", the target object is resolved from the whole request by ConfigProvider,
 * and "value" is converted into a single element before removeElement is called. Any exception
 * inside the try is returned as an encoded error response rather than thrown from handle.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AttributeIsNotACollection;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeConverter;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;

public class RemoveElementFromCollectionAttributeHandler extends ZEPAPIHandler {

  private final ConfigObjectAccessor mConfigObjectAccessor;
  private final ConfigProvider mConfigProvider;
  private final AttributeList mAttributeList;

  @Inject
  public RemoveElementFromCollectionAttributeHandler(
    final ConfigObjectAccessor configObjectAccessor,
    final ConfigProvider configProvider,
    final AttributeList attributeList) {
    mConfigObjectAccessor = configObjectAccessor;
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    try {
      final Attribute attribute = mAttributeList.valueOf( context.getParameter( "attribute" ) );

      // Checked before the object is resolved, so a non-collection attribute is rejected without
      // touching any configuration object.
      if( !attribute.isCollection() ) {
        return encodeError( new AttributeIsNotACollection( attribute ) );
      }

      final ObjectId config =  mConfigProvider.getObjectId( context );

      attribute.removeElement(
        config,
        mConfigObjectAccessor,
        AttributeConverter.valueFromStringForSingleElement(
          attribute, context.getParameter( "value" ) ) );

    } catch( Exception e ) {
      return encodeException( e );
    }
    return new ZEPAPIResponse().setOk();
  }
}
