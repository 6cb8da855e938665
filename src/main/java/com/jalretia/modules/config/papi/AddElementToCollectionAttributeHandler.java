/*
 * Handles a request that adds one element to a collection attribute of the config object the
 * request identifies. It resolves the attribute by name, rejects attributes that are not
 * collections, converts the value as a single element and writes it through the accessor.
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

public class AddElementToCollectionAttributeHandler extends ZEPAPIHandler
{
  private final ConfigObjectAccessor mConfigObjectAccessor;
  private final ConfigProvider       mConfigProvider;
  private final AttributeList        mAttributeList;

  @Inject
  public AddElementToCollectionAttributeHandler( ConfigObjectAccessor configObjectAccessor,
                                                 ConfigProvider configProvider,
                                                 AttributeList attributeList )
  {
    mConfigObjectAccessor = configObjectAccessor;
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    try
    {
      // The name is resolved with valueOf, unlike the valueOfIgnoreCase lookup used by
      // ConfigCommandHandler.
      Attribute attribute = mAttributeList.valueOf( context.getParameter( "attribute" ) );
      if( !attribute.isCollection() )
      {
        // Returned as an error response rather than thrown, so nothing is written.
        return encodeError(new AttributeIsNotACollection( attribute ));
      }
      ObjectId config = mConfigProvider.getObjectId( context );
      attribute.addElement( config, mConfigObjectAccessor, AttributeConverter.valueFromStringForSingleElement(attribute, context.getParameter("value"))  );
    }
    catch ( Exception e )
    {
      // Any failure, including an unknown attribute name or an object that cannot be resolved,
      // becomes an encoded error response instead of propagating.
      return encodeException( e );
    }

    return new ZEPAPIResponse().setOk();
  }
}
