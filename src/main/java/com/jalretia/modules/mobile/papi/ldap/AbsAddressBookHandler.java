/*
 * Base for the address-book commands that read and rewrite the per-account folder-id lists (HABs)
 * kept in the global or a domain configuration. getCurrentHABsByClass uses the class parameter to
 * pick the configuration, then returns either its container or a ready error response. handle runs
 * a caller-supplied Updater on that container and writes the result back to the same
 * configuration. handleRemote instead forwards the request over a link stream to the account's
 * mail host; subclasses use it for accounts that are not on the local server.
 */
package com.jalretia.modules.mobile.papi.ldap;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchFolderException;

public abstract class AbsAddressBookHandler extends ZEPAPIHandler {

  protected final ConfigProvider       configProvider;
  protected final Provisioning         provisioning;
  protected final MailboxManager       mailboxManager;
  /**
   * Used only by handleRemote, which borrows a stream for each call.
   */
  private final ZxLinkStreamProvider   zxLinkStreamProvider;

  public AbsAddressBookHandler(final ConfigProvider configProvider,
                               final Provisioning provisioning,
                               final MailboxManager mailboxManager,
                               final ZxLinkStreamProvider zxLinkStreamProvider) {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
    this.mailboxManager = mailboxManager;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
  }

  /**
   * Exactly one side of the pair is set: the container on the left, or an error response on the
   * right with a null left. The account check runs only when an account parameter is given. Any
   * class other than domain or global throws instead of returning a response.
   */
  protected Pair<Container, ZEPAPIResponse> getCurrentHABsByClass(final ZEPAPIContext context) throws ZxError {
    final String hierarchyClass = context.getParameter("class");
    if(context.containsParameter("account")) {
      final String accountRef = context.getParameter("account");
      final Account account = ZEUtils.getAccountByNameOrId(this.provisioning, accountRef);
      if(Objects.isNull(account)) {
        final ZEPAPIResponse response = new ZEPAPIResponse();
        response.setOk(false).json().put("error", "Account " + accountRef + " does not exists");
        return Pair.of(null, response);
      }
    }
    switch(hierarchyClass) {
      case "domain": {
        final String domainRef = context.getParameter("domain");
        final Domain domain = ZEUtils.getDomainByNameOrId(this.provisioning, domainRef);
        if(Objects.isNull(domain)) {
          final ZEPAPIResponse response = new ZEPAPIResponse();
          response.setOk(false).json().put("error", "Domain " + domainRef + " does not exists");
          return Pair.of(null, response);
        }
        return Pair.of(this.configProvider.getDomainConfig().getHABs(domain), null);
      }
      case "global": {
        return Pair.of(this.configProvider.getGlobalConfig().getHABs(), null);
      }
      default: {
        throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Saves the result under the same class and domain that getCurrentHABsByClass read from, so the
   * two switches must stay in step. The account is looked up again because its id is what the
   * lists are keyed by.
   */
  protected ZEPAPIResponse handle(final ZEPAPIContext context, final Updater updater) throws ZxError, JSONException {
    final Pair<Container, ZEPAPIResponse> currentHABsByClass = this.getCurrentHABsByClass(context);
    if(Objects.nonNull(currentHABsByClass.getRight())) {
      return currentHABsByClass.getRight();
    }

    final Container currentHabs = currentHABsByClass.getLeft();
    final Account account = ZEUtils.getAccountByNameOrId(this.provisioning, context.getParameter("account"));
    final String accountId = account.getId();

    final String folderRef = context.getParameter("folder");
    final Container newHabs;
    try {
      // The updaters resolve folderRef in the account's mailbox. A NoSuchFolderException from that
      // lookup becomes an error response, and nothing is saved.
      newHabs = updater.apply(currentHabs, folderRef, accountId);
    } catch(NoSuchFolderException e) {
      final ZEPAPIResponse response = new ZEPAPIResponse();
      response.setOk(false).json().put("error", "Folder " + folderRef + " does not exists");
      return response;
    }

    final ZEPAPIResponse response = new ZEPAPIResponse();
    // The updater must return a new container: if it edited currentHabs in place, this comparison
    // would see the same object and report Nothing to do without saving.
    if(currentHabs.equals(newHabs)) {
      response.setOk(false).setMessage("Nothing to do");
      return response;
    }

    final String hierarchyClass = context.getParameter("class");
    switch(hierarchyClass) {
      case "domain": {
        final String domainRef = context.getParameter("domain");
        final Domain domain = ZEUtils.getDomainByNameOrId(this.provisioning, domainRef);
        this.configProvider.getDomainConfig().setHABs(domain, newHabs);
        break;
      }
      case "global": {
        this.configProvider.getGlobalConfig().setHABs(newHabs);
        break;
      }
      default: {
        throw new UnsupportedOperationException();
      }
    }
    response.setOk().setMessage("ok");
    return response;
  }

  /**
   * Gets the current container, the raw folder parameter and the resolved account id, and returns
   * the container to store.
   */
  protected interface Updater {

    Container apply(final Container currentHabs, final String folderRef, final String accountId) throws ZxError;
  }

  /**
   * Sends one JSON header packet and returns whatever JSON the host replies with. The class sent
   * depends on whether a domain parameter is present, not on the incoming class value.
   */
  ZEPAPIResponse handleRemote(final Account                    account,
                                     final ZEPAPIContext              context,
                                     final String             action) throws ZxError
  {
    final ZELinkStream stream = this.zxLinkStreamProvider.getStreamTo(account.getMailHost());
    final JSONObject request = new JSONObject();
    request.put("module", "ZxMobile");
    request.put("action", action);
    request.put("zxlink", "false");
    request.put("account", context.getParameter("account"));
    request.put("folder", context.getParameter("folder"));
    request.put("class", "global");
    if(context.containsParameter("domain")) {
      request.put("domain", context.getParameter("domain"));
      request.put("class", "domain");
    }
    try {
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      if(stream.readPacket()) {
        return new ZEPAPIResponse().setResponse(stream.getJSON());
      } else {
        // Raised inside the try, so the catch below rewraps it as a GenericError, like any other
        // failure.
        throw new UnableToConnectToServerError(account.getMailHost());
      }
    } catch (Exception ex) {
      ZELog.mobile.warn(Utils.exceptionToString(ex));
      throw new GenericError(ex.getMessage());
    } finally {
      // Gives the stream back to the provider for this host on every path, failures included.
      this.zxLinkStreamProvider.pushStream(stream, account.getMailHost());
    }
  }

}
