/*
 * Handles the "setPolicy" request by turning request parameters into a container of policy fields
 * and rejecting any trusted IP range that does not parse. It then merges those fields into the
 * stored policy for the given service, at global or domain level, and writes the result back only
 * when the merge changed it. handle drives the flow: buildPolicyContainerFromContext and
 * setNotEmptyBooleanParameter build the container, checkInputIpRange validates it, and the two
 * managePolicySet overloads read, merge, compare and write.
 */
package com.jalretia.modules.auth.handlers.policy;

import com.google.common.collect.Lists;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.auth.entities.AuthorizationPolicy.Decoder;
import com.jalretia.modules.auth.entities.Credential.Service;
import com.jalretia.modules.auth.handlers.KeyedZEPAPIHandler;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.SubnetUtils;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetPolicyHandler extends KeyedZEPAPIHandler
{
  private final ConfigProvider configProvider;
  private final Provisioning   provisioning;

  @Inject
  public SetPolicyHandler(
    ConfigProvider configProvider,
    Provisioning provisioning
  )
  {
    super( "setPolicy" );
    this.configProvider = configProvider;
    this.provisioning = provisioning;
  }

  @VisibleForTesting
  static Pair<Boolean,String> checkInputIpRange( List<String> trustedIpRanges )
  {
    return trustedIpRanges.stream()
                          .filter( (String range ) -> Try.of( () -> new SubnetUtils( range ) ).isFailure() )
                          .map( ( String range ) -> Pair.of( false, range ) )
                          .findFirst()
                          .orElse( Pair.of( true, null ) );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws KeyNotFoundError, InvalidValueForAttributeError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Service service = Service.fromString( context.getParameter( "service" ) );

    Container newPolicyData = this.buildPolicyContainerFromContext( context );
    // An empty container means the request carried none of the recognized policy parameters, so
    // there is nothing to merge.
    if( newPolicyData.isEmpty() )
    {
      throw new UnsupportedOperationException();
    }

    // Validation runs before any stored config is read, so a bad range returns ok=false naming the
    // offending entry and leaves every stored policy unchanged.
    if( newPolicyData.has( Decoder.TRUSTED_IP_RANGE ) )
    {
      ArrayList<String> trustedIpRanges = Lists.newArrayList(
        newPolicyData.getListString( Decoder.TRUSTED_IP_RANGE ) );
      Pair<Boolean,String>  checkResult = checkInputIpRange( trustedIpRanges );
      if( !checkResult.getLeft() )
      {
        resp.setOk( false ).json().put( "error", String.format( "Invalid ip range %s", checkResult.getRight() ) );
        return resp;
      }
    }

    // Stays false when the merge produced no change; both outcomes still report ok, differing only
    // in the message.
    boolean update = false;
    switch( context.getParameter( "level" ) )
    {
      case "global":
        update = this.managePolicySet( service, newPolicyData );
        break;
      case "domain":
        String domainName = context.getParameter( "domain" );
        // The "domain" parameter may hold either a domain name or an id.
        Domain domain = ZEUtils.getDomainByNameOrId( this.provisioning, domainName );
        if (Objects.isNull( domain) )
        {
          resp.setOk( false ).json().put( "error", String.format( "Invalid domain name '%s'", domainName ) );
          return resp;
        }
        update = this.managePolicySet( domain, service, newPolicyData );
        break;
      default:
        throw new UnsupportedOperationException();
    }

    if( update )
    {
      resp.setOk().setMessage( "ok" );
    }
    else
    {
      resp.setOk().setMessage( "Nothing to do" );
    }

    return resp;
  }

  private Container buildPolicyContainerFromContext( ZEPAPIContext context )
    throws KeyNotFoundError, JSONException
  {
    // TODO put this into 'Decoder'
    Container policy = new ContainerImpl();

    // Only parameters present in the request are put into the container.
    this.setNotEmptyBooleanParameter( policy, context, Decoder.IP_CAN_CHANGE );
    if( context.containsParameter( Decoder.TRUSTED_DEVICE ) )
    {
      // The trusted-device value is read as an integer, with Policy2FA.NO_2FA's value as the
      // default, and stored as a long.
      policy.putLong( Decoder.TRUSTED_DEVICE, context.getInteger( Decoder.TRUSTED_DEVICE, Policy2FA.NO_2FA.getValue() ) );
    }
    if( context.containsParameter( Decoder.TRUSTED_IP_RANGE ) )
    {
      Set<String> parameter = context.getSet( Decoder.TRUSTED_IP_RANGE );
      // Blank entries are dropped, and collecting into a set collapses duplicates.
      parameter = parameter
        .stream()
        .filter( param -> !StringUtils.isBlank( param ) )
        .collect( Collectors.toSet() );

      if( parameter.contains( "empty" ) || parameter.isEmpty() )
      {
        policy.putListString( Decoder.TRUSTED_IP_RANGE, Collections.emptyList() );
      }
      else
      {
        policy.putListString( Decoder.TRUSTED_IP_RANGE, parameter );
      }
    }
    return policy;
  }

  private void setNotEmptyBooleanParameter( Container policy, ZEPAPIContext context, String key )
    throws KeyNotFoundError
  {
    if( context.containsParameter( key ) )
    {
      policy.putBoolean( key, context.getBoolean( key ) );
    }
  }

  private boolean managePolicySet( Domain domain, Service service, Container newPolicyData )
    throws InvalidValueForAttributeError
  {
    DomainConfig domainConfig = this.configProvider.getDomainConfig();
    Container policy = domainConfig.getPolicyForService( domain, service );

    // Comparing the merged result with the stored policy detects a no-op, so the write is skipped
    // and false is returned.
    Container newPolicy = ZEUtils.mergeContainers( policy, newPolicyData );

    if( policy.equals( newPolicy ) )
    {
      return false;
    }
    else
    {
      domainConfig.setPolicyForService( domain, service, newPolicy );
    }
    return true;
  }

  /**
   * Same read, merge, compare and write sequence as the domain overload, but against the global
   * config.
   */
  public boolean managePolicySet( Service service, Container newPolicyData )
    throws InvalidValueForAttributeError
  {
    GlobalConfig globalConfig = this.configProvider.getGlobalConfig();
    Container policy = globalConfig.getPolicyForService( service );

    Container newPolicy = ZEUtils.mergeContainers( policy, newPolicyData );

    if( policy.equals( newPolicy ) )
    {
      return false;
    }
    else
    {
      globalConfig.setPolicyForService( service, newPolicy );
    }
    return true;
  }
}
