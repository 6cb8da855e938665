/*
 * Answers a configuration read for one object, or for the ancestors its attributes inherit
 * through, as JSON grouped by config type. handle takes (ObjectId, name) pairs from
 * getRequestedConfigReaders. That method parses the type, by, val and related parameters and
 * resolves the missing id or name through getNameFromId or getIdFromName against Provisioning. For
 * each pair, handle lists the object's attributes from ConfigProvider and reports each one's
 * stored value, default, a Type label from getType and the ancestors that ConfigHierarchyProvider
 * resolves for it. Failed lookups throw RuntimeException instead of building an error response.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigHierarchyProvider;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.s3.S3BucketConfiguration;
import com.jalretia.lib.s3.S3StoreDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class GetConfigurationHandler extends ZEPAPIHandler {

  private final ConfigObjectAccessor   mConfigObjectAccessor;
  /**
   * Turns an object plus an ancestor ConfigType into that ancestor's ObjectId; both the
   * inheritedFrom lists and the related expansion rely on it.
   */
  private final ConfigHierarchyProvider mConfigHierarchyResolver;
  private final ConfigProvider         mConfigProvider;
  private final Provisioning           mProvisioning;

  @Inject
  public GetConfigurationHandler(ConfigObjectAccessor configObjectAccessor,
                                 ConfigHierarchyProvider configHierarchyResolver,
                                 ConfigProvider configProvider,
                                 Provisioning provisioning){
    mConfigObjectAccessor  = configObjectAccessor;
    mConfigHierarchyResolver = configHierarchyResolver;
    mConfigProvider        = configProvider;
    mProvisioning          = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext papiContext) throws ZxError, JSONException {

    final ZEPAPIResponse response = new ZEPAPIResponse();

    final Collection<ZxPair<ObjectId, String>> objectIds = getRequestedConfigReaders( papiContext );

    final JSONObject configs = new JSONObject();
    for ( ZxPair<ObjectId, String> object : objectIds ) {

      final ObjectId objectId = object.first();
      final String name = object.second();
      final ConfigType configType = objectId.getConfigType();

      final JSONObject config = new JSONObject();
      config.put( "id", objectId.getId() );
      config.put( "name", name );

      final JSONObject values = new JSONObject();

      for ( Attribute attribute : mConfigProvider.getObjectAttributes( objectId ) ) {
        final JSONObject singleValue = new JSONObject();

        // The value comes from readNotInherited on this object, so it can differ from what the
        // object effectively uses once ancestors are considered; inheritedFrom lists those
        // ancestors.
        singleValue.put( "value", attribute.readNotInherited( objectId, mConfigObjectAccessor ) );
        singleValue.put( "defaultValue", attribute.getDefault() );
        // editable is the constant true for every attribute; nothing here checks permissions.
        singleValue.put( "editable", true );
        singleValue.put( "type", getType( attribute.getType(), attribute.isCollection() ) );

        final JSONArray inheritance = new JSONArray();
        // The hierarchy is taken per attribute, so two attributes of the same object can list
        // different ancestors.
        Iterator<ConfigType> inheritanceList = attribute.getHierarchy( objectId.getConfigType() );

        while ( inheritanceList.hasNext() ) {
          final ConfigType ancestorType = inheritanceList.next();
          final JSONObject parent = new JSONObject();

          parent.put( "type", ancestorType.name() );
          // Each ancestor is resolved again for every attribute that names it, so one response may
          // repeat the same lookup many times.
          parent.put( "id", mConfigHierarchyResolver.getAncestorObjectId( objectId, ancestorType ).getId() );

          inheritance.put( parent );
        }

        singleValue.put( "inheritedFrom", inheritance );

        values.put( attribute.name(), singleValue );
      }

      config.put( "values", values );

      // A type's array is created when the first object of that type arrives; with related=true an
      // account and its domain, for example, end up under the keys "account" and "domain".
      if( !configs.has( configType.name() ) ) {
        configs.put( configType.name(), new JSONArray() );
      }
      final JSONArray configsForType = configs.getJSONArray( configType.name() );

      configsForType.put( config );
    }

    response.setResponse( configs );
    return response.setOk();
  }

  /*
   * Returns all the config readers we intend to include in the response.
   * If related objects are requested, returns the config readers of the attribute hierarchies;
   * otherwise, returns the single requested config reader.
   */
  private Collection<ZxPair<ObjectId, String>> getRequestedConfigReaders(final ZEPAPIContext papiContext)
    throws KeyNotFoundError {

    // ConfigType.valueOf is case-sensitive and throws IllegalArgumentException on an unknown name,
    // and "by" defaults to "", which GetBy.valueOf also rejects, so both parameters are
    // effectively required.
    final ConfigType configType = ConfigType.valueOf( papiContext.getParameter( "type" ) );
    final GetBy getBy = GetBy.valueOf( papiContext.getParameter( "by", "" ) );
    final String val  = papiContext.getParameter( "val", "" );
    final boolean includeRelated = papiContext.getBoolean( "related", false );

    final String id;
    final String name;
    switch( getBy ) {
      case id:
        id = val;
        name = getNameFromId( configType, val );
        break;
      case name:
        id = getIdFromName( configType, val );
        name = val;
        break;
      default:
        throw new RuntimeException( "Config type '" + getBy + "' not handled." );
    }

    // Gathers ancestors across every attribute's hierarchy; HashSet iteration order is
    // unspecified, so the response order of objects within a type is not stable.
    final Set<ZxPair<ObjectId, String>> hierarchy = new HashSet<>();
    final ObjectId objectId = mConfigProvider.getObjectId( configType, id );
    // In this branch the result holds only what the attribute hierarchies yield, not the requested
    // pair itself; the id/name resolution above still runs and throws if the requested object does
    // not exist.
    if( includeRelated ) {
      for ( Attribute attribute : mConfigProvider.getObjectAttributes( objectId ) ) {
        Iterator<ConfigType> attributeHierarchy = attribute.getHierarchy( objectId.getConfigType() );
        while ( attributeHierarchy.hasNext() ) {
          ConfigType ancestorType = attributeHierarchy.next();
          final ObjectId ancestor = mConfigHierarchyResolver.getAncestorObjectId( objectId, ancestorType );
          // Each ancestor's name comes from an id lookup; a global ancestor gets the name "".
          hierarchy.add( new ZxPair<>( ancestor, getNameFromId( ancestor.getConfigType(), ancestor.getId() ) ) );
        }
      }
      return hierarchy;
    }
    return Collections.singletonList( new ZxPair<>( objectId, name ) );
  }

  @SuppressWarnings( { "ThrowableInstanceNeverThrown", "QuestionableName" } )
  private String getNameFromId(
    final ConfigType configType, final String val ) {

    switch( configType ) {

      case global:
        return "";

      case cos: {
        final Cos cos = mProvisioning.getCosById( val );
        if( cos != null ) {
          return cos.getName();
        }
        break;
      }
      case domain: {
        final Domain domain = mProvisioning.getDomainById( val );
        if( domain != null ) {
          return domain.getName();
        }
        break;
      }
      case account: {
        final Account account = mProvisioning.getAccountById( val );
        if( account != null ) {
          return account.getName();
        }
        break;
      }
      case server: {
        final Server server = mProvisioning.getServerById( val );
        if( server != null ) {
          return server.getName();
        }
        break;
      }
      case distributionList: {
        final Group group = mProvisioning.getGroupById( val );
        if( group != null ) {
          return group.getName();
        }
        break;
      }
      default:
        break;
    }
    throw new RuntimeException( configType + " '" + val + "'  not found." );
  }

  @SuppressWarnings( { "ThrowableInstanceNeverThrown", "QuestionableName" } )
  private String getIdFromName( final ConfigType configType, final String val ) {

    switch( configType ) {

      case global:
        return "";

      case cos: {
        final Cos cos = mProvisioning.getCosByName( val );
        if( cos != null ) {
          return cos.getId();
        }
        break;
      }
      case domain: {
        final Domain domain = mProvisioning.getDomainByName( val );
        if( domain != null ) {
          return domain.getId();
        }
        break;
      }
      case account: {
        final Account account = mProvisioning.getAccountByName( val );
        if( account != null ) {
          return account.getId();
        }
        break;
      }
      case server: {
        final Server server = mProvisioning.getServerByName( val );
        if( server != null ) {
          return server.getId();
        }
        break;
      }
      case distributionList: {
        final Group group = mProvisioning.getGroupByName( val );
        if( group != null ) {
          return group.getId();
        }
        break;
      }
      default:
        break;
    }
    throw new RuntimeException( configType + " '" + val + "'  not found." );
  }

  /**
   * Accepted values of the "by" parameter; they are parsed with valueOf, so the request text must
   * match these lowercase names exactly.
   */
  private enum GetBy {
    id,
    name
  }

  /**
   * Labels written as each value's "type" so a client can tell scalars, lists and structured
   * values apart.
   */
  private enum Type {
    BOOLEAN,
    STRING,
    NUMBER,
    BOOLEAN_LIST,
    STRING_LIST,
    NUMBER_LIST,
    S3_STORE_DESCRIPTOR_LIST,
    DOMAIN_COS_MAX_ACCOUNTS,
    CONTAINER,
    S3_BUCKET_CONFIGURATION_LIST}

  @SuppressWarnings( "QuestionableName" )
  private Type getType(final Class<?> type,
                       final boolean isCollection) {

    if( Boolean.class.isAssignableFrom( type ) && !isCollection ) {
      return Type.BOOLEAN;
    }
    if( Boolean[].class.isAssignableFrom( type ) && isCollection ) {
      return Type.BOOLEAN_LIST;
    }
    if( Long.class.isAssignableFrom( type ) && !isCollection ) {
      return Type.NUMBER;
    }
    if( Long[].class.isAssignableFrom( type ) && isCollection ) {
      return Type.NUMBER_LIST;
    }
    if( String.class.isAssignableFrom( type ) && !isCollection ) {
      return Type.STRING;
    }
    if( String.class.isAssignableFrom( type ) && isCollection ) {
      return Type.STRING_LIST;
    }
    if( S3BucketConfiguration.class.isAssignableFrom( type ) && isCollection ) {
      return Type.S3_BUCKET_CONFIGURATION_LIST;
    }
    if( S3StoreDescriptor.class.isAssignableFrom( type ) && isCollection ) {
      return Type.S3_STORE_DESCRIPTOR_LIST;
    }
    if( DomainCOSMaxAccounts.class.isAssignableFrom( type ) ) {
      return Type.DOMAIN_COS_MAX_ACCOUNTS;
    }
    if( Container.class.isAssignableFrom( type ) ) {
      return Type.CONTAINER;
    }
    throw new RuntimeException( "unkonwn type " + type.getSimpleName() );
  }
}
