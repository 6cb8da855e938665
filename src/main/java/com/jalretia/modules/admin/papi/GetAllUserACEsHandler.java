/*
 * Lists every access-control entry granted to one account across the whole directory and returns
 * them as one sorted text message. handle resolves the account from the "account" parameter and
 * stores its id in a field. It then runs a fixed series of scans over domains (with their
 * accounts, groups and calendar resources), servers, classes of service, zimlets, the global
 * grant, the config, UC services and XMPP components. Each scan reads the entry's zimbraACE
 * values, filters them through ZxUserACEs, parses each one and keeps those whose grantee id
 * matches the account, grouping them per entry in a shared map. buildResponse then turns that map
 * into text.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToRetrieveAccountRightsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.ZxUserACEs;
import com.jalretia.modules.admin.ZxZimbraACE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarResource;
import org.openzal.zal.Config;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Entry;
import org.openzal.zal.GlobalGrant;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.UCService;
import org.openzal.zal.XMPPComponent;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAllUserACEsHandler extends ZEPAPIHandler {

  private       Account      mAccount    = null;
  /**
   * The grantee id that every scan compares against. handle sets it before the first scan, and the
   * anonymous visitor in getAccountAccountACEs reads it through the enclosing instance.
   */
  private       String       mAccountId;
  private       Provisioning mProvisioning;

  @Inject
  public GetAllUserACEsHandler(Provisioning provisioning){
    mProvisioning = provisioning;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {

    ZEPAPIResponse resp = new ZEPAPIResponse();

    String accountStr = context.getParameter("account");

    // The parameter may be either a name or an id. When nothing matches, the request ends with
    // UnableToFindAccountError before any scan runs.
    mAccount = ZEUtils.getAccountByNameOrId(mProvisioning, accountStr);
    if (mAccount == null)
      return encodeError(resp, new UnableToFindAccountError(accountStr));

    mAccountId = mAccount.getId();

    // Only entries holding at least one matching ACE ever get a key. An account with no grants
    // therefore yields an empty message string rather than an error.
    Map<Entry, List<ZxZimbraACE>> accountACEs = new HashMap<Entry, List<ZxZimbraACE>>();

    try {
      // The scans run in sequence and all write into the same map. A ZimbraException from any of
      // them ends the request with UnableToRetrieveAccountRightsError, and whatever earlier scans
      // collected is dropped. ZxError from a malformed ACE never reaches this catch, because each
      // scan handles it per value.
      getAccountDomainsAndAccountsACEs(accountACEs);
      getAccountServersACEs(accountACEs);
      getAccountCosACEs(accountACEs);
      getAccountZimletsACEs(accountACEs);
      getAccountGlobalACEs(accountACEs);
      getAccountConfigACEs(accountACEs);
      getAccountUCServicesACEs(accountACEs);
      getAccountXMPPComponentsACEs(accountACEs);
    } catch (ZimbraException e){
      return encodeError(resp, new UnableToRetrieveAccountRightsError());
    }

    // The result is a single newline-separated string under "message", not a JSON array.
    resp.json().put("message", buildResponse(accountACEs));
    resp.setOk();

    return resp;
  }

  /**
   * Builds one two-line string per (entry, ACE) pair, sorts those strings and concatenates them.
   * Because both lines of a pair sit in one list element, the sort never separates them.
   */
  private String buildResponse(Map<Entry, List<ZxZimbraACE>> accountACEs) {
    List<String> lineList = new ArrayList<String>();
    for (Entry key : accountACEs.keySet()) {
      List<ZxZimbraACE> aceList = accountACEs.get(key);
      for (ZxZimbraACE ace : aceList) {
        String line = "";
        // Each string starts with "[" + type name + "] " + entry name, so the sort orders output
        // by entry type name first and then by entry name. For type name "cos", entry "default"
        // and right name "r", with an empty modifier, the first line is "[cos] default: r".
        line += "[" + key.getEntryType().getName() + "] ";
        line += key.getName() + ": " + ace.getRightModifier() + ace.getRightName() + "\n";

        // The second line uses a fixed tag for the global grant and the config. Every other entry
        // is shown by its toString().
        if (key instanceof GlobalGrant) {
          line += "[GLOBAL] " + ace.getRightModifier() + ace.getRightName() + "\n";
        } else if (key instanceof Config) {
          line += "[CONFIG] " + ace.getRightModifier() + ace.getRightName() + "\n";
        } else {
          line += key + " " + ace.getRightModifier() + ace.getRightName() + "\n";
        }
        lineList.add(line);
      }
    }

    // HashMap iteration order is unspecified, so sorting is what gives a stable order. Two pairs
    // on the same entry compare by the text after the name, i.e. modifier and right name.
    Collections.sort(lineList);

    String response = "";
    for (String line : lineList) {
      response += line;
    }

    return response;
  }

  /**
   * For each domain, the domain's own ACEs are scanned first, then those on its accounts, its
   * groups and its calendar resources, all into the same map.
   */
  private void getAccountDomainsAndAccountsACEs(final Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException{
    List<Domain> domainlist = mProvisioning.getAllDomains();

    for (Domain domain : domainlist) {
      Set<String> attributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      // The set is filtered in place before parsing, so any value this call removes never reaches
      // the grantee check.
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          // A value that fails to parse throws ZxError. It is logged at debug level and skipped,
          // so one bad value does not stop the rest of the set.
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          // The id comparison ignores case.
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, domain, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }

      //ACCOUNTS
      getAccountAccountACEs(domain, accountACEs);
      //DISTRIBUTION LISTS
      getAccountDLACEs(domain, accountACEs);
      //RESOURCES
      getAccountCalendarResourceACEs(domain, accountACEs);
    }
  }

  private void getAccountDLACEs(Domain domain, Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // Same filter, parse and match sequence as for domains, applied to each group in the given
    // domain.
    for (Group group : mProvisioning.getAllGroups(domain)) {
      Set<String> attributes = group.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, group, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountCalendarResourceACEs(Domain domain, Map<Entry, List<ZxZimbraACE>> accountACEs)
    throws ZimbraException
  {
    // Same sequence, applied to each calendar resource in the given domain.
    List<CalendarResource> calendarResourcesList = mProvisioning.getAllCalendarResources(domain);
    for (CalendarResource calendarResource : calendarResourcesList) {
      Set<String> attributes = calendarResource.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, calendarResource, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountAccountACEs(Domain domain, final Map<Entry, List<ZxZimbraACE>> accountACEs)
    throws ZimbraException
  {
    // Accounts are walked with a visitor rather than a returned list. visit declares no checked
    // exceptions, so ZxError must be caught inside it. accountACEs is final so the anonymous class
    // can capture it.
    mProvisioning.visitDomain(new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account account)
      {
        Set<String> attributes = account.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        ZxUserACEs.removeUserACEsFromCollection(attributes);
        for (String ace : attributes) {
          try {
            ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
            if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)) {
              addValueToMap(accountACEs, account, zimbraACE);
            }
          }
          catch (ZxError e) {
            ZELog.admin.debug(e.toString());
          }
        }
      }
    }, domain);
  }

  private void getAccountServersACEs(Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // Same filter, parse and match sequence, applied to every server.
    List<Server> serverList = mProvisioning.getAllServers();
    for (Server server : serverList) {
      Set<String> attributes = server.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, server, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountZimletsACEs(Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // Same sequence, applied to every zimlet.
    List<Zimlet> zimletList = mProvisioning.listAllZimlets();
    for (Zimlet zimlet : zimletList) {
      Set<String> attributes = zimlet.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, zimlet, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountCosACEs(Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // Same sequence, applied to every class of service.
    List<Cos> cosList = mProvisioning.getAllCos();
    for (Cos cos : cosList) {
      Set<String> attributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, cos, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountGlobalACEs(Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // There is a single global grant entry, so no loop is needed; its ACEs are keyed under that
    // one entry.
    GlobalGrant global = mProvisioning.getGlobalGrant();
    Set<String> attributes = global.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
    ZxUserACEs.removeUserACEsFromCollection(attributes);
    for (String ace : attributes) {
      try {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
        if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
          addValueToMap(accountACEs, global, zimbraACE);
        }
      } catch (ZxError e){
        ZELog.admin.debug(e.toString());
      }
    }
  }

  private void getAccountConfigACEs(Map<Entry, List<ZxZimbraACE>> accountACEs) throws ZimbraException {
    // The config is also a single entry, keyed like the global grant; buildResponse tags its
    // second line "[CONFIG]".
    Config confi = mProvisioning.getConfig();
    Set<String> attributes = confi.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
    ZxUserACEs.removeUserACEsFromCollection(attributes);
    for (String ace : attributes) {
      try {
        ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
        if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
          addValueToMap(accountACEs, confi, zimbraACE);
        }
      } catch (ZxError e){
        ZELog.admin.debug(e.toString());
      }
    }
  }

  private void getAccountXMPPComponentsACEs(Map<Entry, List<ZxZimbraACE>> accountACEs)
    throws ZimbraException
  {
    // Same sequence, applied to every XMPP component.
    List<XMPPComponent> XMPPComponentList = mProvisioning.getAllXMPPComponents();
    for (XMPPComponent xmppComponent : XMPPComponentList) {
      Set<String> attributes = xmppComponent.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, xmppComponent, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  private void getAccountUCServicesACEs(Map<Entry, List<ZxZimbraACE>> accountACEs)
    throws ZimbraException
  {
    // Same sequence, applied to every UC service.
    List<UCService> ucServiceList = mProvisioning.getAllUCServices();
    for (UCService ucService : ucServiceList) {
      Set<String> attributes = ucService.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
      ZxUserACEs.removeUserACEsFromCollection(attributes);
      for (String ace : attributes) {
        try {
          ZxZimbraACE zimbraACE = new ZxZimbraACE(ace);
          if (zimbraACE.getGranteeId().equalsIgnoreCase(mAccountId)){
            addValueToMap(accountACEs, ucService, zimbraACE);
          }
        } catch (ZxError e){
          ZELog.admin.debug(e.toString());
        }
      }
    }
  }

  /**
   * Groups ACEs by entry through the map's key lookup. For two matches on one domain, the first
   * call creates [a] and the second finds it and appends, giving [a, b]. The put is needed only
   * for a new list, since an existing list is changed in place.
   */
  private void addValueToMap(Map<Entry, List<ZxZimbraACE>> accountACEs, Entry entry, ZxZimbraACE ace) {
    List<ZxZimbraACE> list = accountACEs.get(entry);
    if (list == null) {
      list = new ArrayList<ZxZimbraACE>();
    }

    list.add(ace);
    accountACEs.put(entry, list);
  }
}
