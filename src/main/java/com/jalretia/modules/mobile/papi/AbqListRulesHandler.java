/*
 * Answers a listing request with the stored ABQ rules for one domain or globally. The optional
 * domain parameter, a name or an id, is turned into a domain id by the base class, which throws
 * when no domain matches. Each repository entry is then turned into a JSON object under
 * response.rules.
 */
package com.jalretia.modules.mobile.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.services.abq.ABQRegExpRepository;

import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Provisioning;

/**
 * Lists the ABQ rules of a domain, or the global ones.
 */
public class AbqListRulesHandler extends AbqRuleHandler {

  @Inject
  public AbqListRulesHandler( Provisioning provisioning,
                              ABQRegExpRepository abqRegExpRepository ) {
    super( provisioning, abqRegExpRepository );
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    // With no domain parameter the id stays empty and no domain lookup is made.
    final Optional<String> domainId = retrieveDomainId( Optional.ofNullable( context.getParameter( "domain", null ) ) );
    JSONArray rules = new JSONArray();
    for( Iterator<Pair<String, Container>> iterator = abqRegExpRepository.list( domainId ); iterator.hasNext(); ) {
      Pair<String, Container> rule = iterator.next();
      // Only the container under ABQRegExpRepository.VALUE of each entry is returned; the pair's
      // left-hand key is left out of the output.
      rules.put( new JSONObject( rule.getRight().getContainer( ABQRegExpRepository.VALUE ) ) );
    }
    ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put( "response", new JSONObject().put( "rules", rules ) );
    return response.setOk();
  }
}
