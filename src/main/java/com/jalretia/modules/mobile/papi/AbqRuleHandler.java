package com.jalretia.modules.mobile.papi;

import com.jalretia.lib.Error.InvalidRegexError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.modules.mobile.services.abq.ABQRegExpRepository;

import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

/**
 * Base of the handlers of the ABQ rules: a rule matches device ids by a regular expression, for
 * one domain (named or by id) or for all.
 */
public abstract class AbqRuleHandler extends ZEPAPIHandler {

  protected final Provisioning        provisioning;
  protected final ABQRegExpRepository abqRegExpRepository;

  protected AbqRuleHandler( Provisioning provisioning,
                            ABQRegExpRepository abqRegExpRepository ) {
    this.provisioning = provisioning;
    this.abqRegExpRepository = abqRegExpRepository;
  }

  /**
   * @throws InvalidRegexError when the expression does not compile
   */
  protected Pattern validatePatter( String regex ) throws ZxError {
    if( regex == null || regex.isEmpty() ) {
      throw new InvalidRegexError( String.valueOf( regex ) );
    }
    try {
      return Pattern.compile( regex );
    } catch( PatternSyntaxException e ) {
      throw new InvalidRegexError( regex );
    }
  }

  /**
   * The id of the domain named, or empty for the rules of all domains.
   *
   * @throws UnableToFindDomainError when no domain has that name or id
   */
  protected Optional<String> retrieveDomainId( Optional<String> domainRef ) throws ZxError {
    if( !domainRef.isPresent() ) {
      return Optional.empty();
    }
    Domain domain = ZEUtils.getDomainByNameOrId( provisioning, domainRef.get() );
    if( domain == null ) {
      throw new UnableToFindDomainError( domainRef.get() );
    }
    return Optional.of( domain.getId() );
  }
}
