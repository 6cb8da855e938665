/*
 * Reads and checks the request before touching the repository: the regular expression must
 * compile, the order is parsed as a long, and a named domain must exist. The rule is then refused
 * when the repository reports that order already used, and otherwise added. Any failure of
 * addFilter is logged with its cause and rethrown as UnableToAddAbqRuleError.
 */
package com.jalretia.modules.mobile.papi;

import com.jalretia.lib.Error.UnableToAddAbqRuleDuplicateOrderError;
import com.jalretia.lib.Error.UnableToAddAbqRuleError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.cli.AbqSetRuleCommand;
import com.jalretia.modules.mobile.services.abq.ABQFilterData;
import com.jalretia.modules.mobile.services.abq.ABQRegExpRepository;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

/**
 * Adds an ABQ rule: devices whose id matches the expression get the status given, the rule of
 * lowest order winning. Two rules of the same domain cannot share an order.
 */
public class AbqSetRuleHandler extends AbqRuleHandler {

  @Inject
  public AbqSetRuleHandler( Provisioning provisioning,
                            ABQRegExpRepository abqRegExpRepository ) {
    super( provisioning, abqRegExpRepository );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    // validatePatter rejects a missing, empty or uncompilable expression before any other
    // parameter is read.
    final Pattern pattern = validatePatter( context.getParameter( AbqSetRuleCommand.REGEX ) );
    final DeviceStatus status = DeviceStatus.fromString( context.getParameter( AbqSetRuleCommand.STATUS ) );
    // Long.parseLong throws NumberFormatException for a non-numeric order.
    final long order = Long.parseLong( context.getParameter( AbqSetRuleCommand.ORDER ) );
    final Optional<String> domainRef = Optional.ofNullable( context.getParameter( AbqSetRuleCommand.DOMAIN, null ) );
    // The error classes below get the domain as the caller wrote it, while the repository gets the
    // resolved id.
    final Optional<String> domainId = retrieveDomainId( domainRef );

    // The order check runs before the add, so a duplicate order fails without writing anything.
    if( abqRegExpRepository.isPriorityAlreadyInUse( pattern, domainId, order ) ) {
      throw new UnableToAddAbqRuleDuplicateOrderError( pattern, status, order, domainRef );
    }
    return abqRegExpRepository.addFilter( new ABQFilterData( pattern, domainId, order, status ) )
                              .map( __ -> new ZEPAPIResponse().setOk().setMessage( "ok" ) )
                              .mapError( e -> {
                                            // The full cause goes only to the mobile log; the
                                            // caller sees UnableToAddAbqRuleError carrying the
                                            // rule's values.
                                            ZELog.mobile.err( "Unable to add ABQ filter" + '\n' +
                                                              ZEUtils.exceptionToString( e ) );
                                            return new UnableToAddAbqRuleError( pattern, status, order, domainRef );
                                          }
                              )
                              .orElseThrow( UnableToAddAbqRuleError.class );
  }
}
