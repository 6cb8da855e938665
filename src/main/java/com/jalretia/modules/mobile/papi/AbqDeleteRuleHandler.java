/*
 * Handles the API call that removes an ABQ rule identified by its regular expression, optionally
 * scoped to a domain. The regex parameter is turned into a Pattern by the superclass's check, and
 * the optional domain reference is resolved to an optional domain id. Together these form the key
 * passed to the repository's deleteFilter.
 */
package com.jalretia.modules.mobile.papi;

import com.jalretia.lib.Error.UnableToDeleteAbqRuleError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.services.abq.ABQFilterData;
import com.jalretia.modules.mobile.services.abq.ABQRegExpRepository;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

public class AbqDeleteRuleHandler extends AbqRuleHandler {

  @Inject
  public AbqDeleteRuleHandler( Provisioning provisioning,
                               ABQRegExpRepository abqRegExpRepository ) {
    super( provisioning, abqRegExpRepository );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    final Pattern pattern = validatePatter( context.getParameter( "regex" ) );
    final Optional<String> domainRef = Optional.ofNullable( context.getParameter( "domain", null ) );

    final Optional<String> domainId = retrieveDomainId( domainRef );

    // The key holds the pattern's source text, so the rule is matched by the exact regex string
    // given. A failed delete is logged and mapped to UnableToDeleteAbqRuleError naming the pattern
    // and domain, which orElseThrow raises; a successful delete yields an "ok" response.
    return abqRegExpRepository.deleteFilter( new ABQFilterData.ABQFilterDataKey( pattern.pattern(), domainId ) )
                              .map( __ -> new ZEPAPIResponse().setOk().setMessage( "ok" ) )
                              .mapError( e -> {
                                            ZELog.mobile.err( "Unable to delete ABQ filter" + '\n' +
                                                              ZEUtils.exceptionToString( e ) );
                                            return new UnableToDeleteAbqRuleError( pattern, domainRef );
                                          }
    )
                              .orElseThrow( UnableToDeleteAbqRuleError.class );
  }
}
