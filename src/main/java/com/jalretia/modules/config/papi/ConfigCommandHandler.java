/*
 * Serves get, set, add, remove, unset and empty commands on the attributes of one kind of config
 * object, which the assisted ConfigType fixes for each instance. Each request names the object and
 * usually the attribute. The object is resolved first through the static getObjectId, which turns
 * provider lookup failures into typed errors. The command then reads, writes, deletes or edits
 * elements through the shared accessor, while get is delegated to GetConfigCommandHandler.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.NoSuchAttributeError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.UnableToFindServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeConverter;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;

import java.util.Objects;

import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchServerException;

public class ConfigCommandHandler extends ZEPAPIHandler
{
  /**
   * Used in lookup errors when no objectName was given.
   */
  public static final String UNDEFINED = "undefined";
  private final ConfigObjectAccessor       mConfigObjectAccessor;
  private final ConfigProvider             mConfigProvider;
  private final GetConfigCommandHandler    mGetConfigCommandHandler;
  private final ConfigType                 mConfigType;
  private final AttributeList              mAttributeList;


  @Inject
  public ConfigCommandHandler( ConfigObjectAccessor configObjectAccessor,
                               ConfigProvider configProvider,
                               GetConfigCommandHandler getConfigCommandHandler,
                               AttributeList attributeList,
                               @Assisted ConfigType configType )
  {
    mConfigObjectAccessor = configObjectAccessor;
    mConfigProvider = configProvider;
    mGetConfigCommandHandler = getConfigCommandHandler;
    mAttributeList = attributeList;
    mConfigType = configType;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // A missing objectName becomes null and is passed on to the provider unchanged.
    String objectName = context.getParameter( "objectName", null );

    // The object is resolved before the command is checked, so an unknown object fails even when
    // the command is invalid.
    ObjectId objectId = getObjectId(objectName, mConfigProvider, mConfigType);

    Attribute attribute = null;
    String attributeName = null;
    if ( context.containsParameter( "attribute" ) )
    {
      attributeName = context.getParameter( "attribute" );
    }

    // Lower-casing makes commands case-insensitive. A missing command becomes "" and falls to the
    // default branch, which throws.
    String command = context.getParameter("command", "").toLowerCase();
    switch(command) {
    case "set":
      String value = context.getParameter( "value" );
      if(attributeName != null) {
        attribute = getAttributeFromName(attributeName);
        // An empty value means delete: set with value "" removes the attribute instead of writing
        // an empty value.
        if ( value.isEmpty() )
        {
          attribute.delete( objectId, mConfigObjectAccessor );
        }
        else
        {
          // valueFromString converts the whole value, unlike the single-element conversion that
          // add and remove use.
          attribute.write( objectId, mConfigObjectAccessor, AttributeConverter.valueFromString(attribute, value) );
        }

        return new ZEPAPIResponse().setOk().setMessage("ok");
      } else {
        throw new RuntimeException("Invalid set command without attribute");
      }
    case "add":
      value = context.getParameter("value");
      if(attributeName != null) {
        attribute = getAttributeFromName(attributeName);
        // An empty value makes add a no-op that still answers OK; remove below behaves the same
        // way.
        if ( !value.isEmpty() )
        {
          attribute.addElement(objectId, mConfigObjectAccessor, AttributeConverter.valueFromStringForSingleElement(attribute, value));
        }

        return new ZEPAPIResponse().setOk().setMessage("ok");
      } else {
        throw new RuntimeException("Invalid add command without attribute");
      }
    case "remove":
      value = context.getParameter("value");
      if(attributeName != null) {
        attribute = getAttributeFromName(attributeName);
        if ( !value.isEmpty() )
        {
          attribute.removeElement(objectId, mConfigObjectAccessor,
            AttributeConverter.valueFromStringForSingleElement( attribute, value)
          );
        }

        return new ZEPAPIResponse().setOk().setMessage("ok");
      } else {
        throw new RuntimeException("Invalid remove command without attribute");
      }
    case "unset":
    // unset and empty share one path and ignore any value parameter.
    case "empty":
      try {
        // A name that the attribute list does not know raises NoSuchAttributeError, which the
        // catch below handles.
        attribute = getAttributeFromName(attributeName);
        attribute.delete(objectId, mConfigObjectAccessor);
        return new ZEPAPIResponse().setOk().setMessage("ok");
      }
      catch( NoSuchAttributeError e )
      {
        // not a known attribute: delete the raw key
        if(
          attributeName != null)
        {
          ZELog.config.warn("Deleting unknown key "+attributeName );
          // Deletes by the raw name string, so keys outside the attribute list can still be
          // cleared.
          mConfigObjectAccessor.delete( objectId, attributeName );
          return new ZEPAPIResponse().setOk().setMessage("ok");
        } else {
          throw new RuntimeException("Invalid empty command without attribute");
        }
      }
    case "get":
      // Without an attribute name, a null attribute is passed to the get handler.
      if(Objects.nonNull( attributeName )) {
        attribute = getAttributeFromName(attributeName);
      }
      return mGetConfigCommandHandler.handle( objectId, attribute );
    default:
      throw new RuntimeException("Invalid command "+ command);
    }
  }


  /**
   * Looks the name up ignoring case. Any exception from the lookup is replaced by
   * NoSuchAttributeError carrying the name, so callers see only that error.
   */
  private Attribute getAttributeFromName( String attributeName ) throws NoSuchAttributeError
  {
    Attribute attribute = null;
    try
    {
      attribute = mAttributeList.valueOfIgnoreCase( attributeName );
    }
    catch ( Exception e )
    {
      throw new NoSuchAttributeError( attributeName );
    }
    return attribute;
  }


  /**
   * Static, so it needs only a provider and a type. Each NoSuch*Exception from the provider maps
   * to the matching UnableToFind*Error. For example, a null name with no matching account yields
   * UnableToFindAccountError("undefined").
   */
  public static ObjectId getObjectId(String objectName, ConfigProvider configProvider,
    ConfigType configType
  ) throws UnableToFindAccountError, UnableToFindCOSError, UnableToFindDomainError, UnableToFindServerError
  {
    try
    {
      return configProvider.getObjectId( configType, objectName );
    }
    catch ( NoSuchAccountException e )
    {
      throw new UnableToFindAccountError( objectName != null ? objectName : UNDEFINED );
    }
    catch ( NoSuchCosException e )
    {
      throw new UnableToFindCOSError( objectName != null ? objectName:UNDEFINED );
    }
    catch ( NoSuchDomainException e )
    {
      throw new UnableToFindDomainError( objectName != null ? objectName:UNDEFINED );
    }
    catch(NoSuchServerException e)
    {
      throw new UnableToFindServerError( objectName != null ? objectName:UNDEFINED );
    }
  }
}
