/*
 * Answers a request for chat user details, where users are named by email address or by user id,
 * and returns a results container keyed by each given email or id. Items served on this server are
 * built here through extractUserDetails: local accounts, and anonymous users resolved to this
 * server. Items hosted elsewhere each become a single-item sub-request. All sub-requests are sent
 * in one router call after both loops, and their results are merged into the same container. An
 * email with no account falls back to a search of the requester's contacts.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.websockets.WebsocketNotificationEngine;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SortedBy;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class GetUserDetailsApi implements Api {
  private final Provisioning mProvisioning;
  private final RequestRouter mRequestRouter;
  private final WebsocketNotificationEngine mWebsocketNotificationEngine;
  private final UserProvider mUserProvider;
  private final ClusterResolver mClusterResolver;
  private final UserStatements mUserStatements;
  private final MailboxManager mMailboxManager;
  private final AccountConfig mAccountConfig;
  private final CosConfig mCosConfig;
  private final GlobalConfig mGlobalConfig;

  @Inject
  public GetUserDetailsApi(
          Provisioning provisioning,
          RequestRouter requestRouter,
          WebsocketNotificationEngine websocketNotificationEngine,
          UserProvider userProvider,
          ClusterResolver clusterResolver,
          UserStatements userStatements,
          MailboxManager mailboxManager,
          ConfigProvider configProvider) {
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mWebsocketNotificationEngine = websocketNotificationEngine;
    mUserProvider = userProvider;
    mClusterResolver = clusterResolver;
    mUserStatements = userStatements;
    mMailboxManager = mailboxManager;
    // The three config views are fetched once here and reused by every call to execute.
    mAccountConfig = configProvider.getAccountConfig();
    mCosConfig = configProvider.getCosConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    final Container results = new ContainerImpl();
    // Collects sub-requests for items owned by other servers, so that every remote lookup from
    // both loops goes out in one processRequests call at the end.
    final List<Request> requests = new LinkedList<>();

    // This may be null. When it is, every presence-hiding check falls back to the global setting,
    // and the contact search for unknown emails is skipped.
    Account requesterAccount = mProvisioning.getAccountById(request.getUserId());

    // A missing emails list yields no iterations. Each result is stored under the email string
    // itself, so a repeated local email simply replaces its earlier entry.
    for (final String email : request.getBody().optListString("emails", Collections.emptyList())) {
      final Container singleResult = new ContainerImpl();
      try {
        final Account account = mProvisioning.getAccountByName(email);

        if (account != null ) {
          // The same licence flag feeds both can_be_invited_to_space and is_licensed in the
          // details.
          final boolean isLicensed = this.mAccountConfig.isTeamChatEnabledAndLicensed(account);
          if (account.isLocalAccount()) {
            singleResult.putString("status", "ok");
            singleResult.putContainer(
                    "user_details",
                    extractUserDetails(
                            request.getApiVersion(),
                            account.getDisplayName(),
                            account.getId(),
                            account.getName(),
                            account.getDomainId(),
                            false,
                            this.mAccountConfig.isVideoChatEnabled(account),
                            isLicensed,
                            requesterAccount != null ? this.mCosConfig.hideUserPresenceUpdates(requesterAccount.getCOS()) : this.mGlobalConfig.hideUserPresenceUpdates(),
                            isLicensed));

            results.putContainer(email, singleResult);
          } else {
            // A remote account is forwarded to its mail host with a body holding only this one
            // email. The remote answer's results are copied back into the results near the end of
            // execute.
            final Container subRequestBody = new ContainerImpl();
            subRequestBody.putListString("emails", Collections.singletonList(email));
            requests.add(
                    new Request(
                            account.getMailHost(),
                            this.mProvisioning.getLocalServer().getName(),
                            request.getUserId(),
                            request.getApiVersion(),
                            request.getApiName(),
                            true,
                            subRequestBody));
          }
        } else {
          // Status is set to ok before the contact lookup, and it is overwritten with
          // unknown_email_address when no contact matches.
          singleResult.putString("status", "ok");

          Optional<Contact> optionalContact = Optional.empty();
          if (requesterAccount != null) {
            optionalContact = searchInContacts(requesterAccount, email);
          }

          if (optionalContact.hasValue()) {
            Contact contact = optionalContact.get();
            // A matching contact is reported as anonymous, with the email as its name when
            // fullName is missing. The empty id keeps "id" out of the details, and the empty
            // domain id suppresses the image URL.
            singleResult.putContainer(
                    "user_details",
                    extractUserDetails(
                            request.getApiVersion(),
                            (contact.get("fullName") != null) ? contact.get("fullName") : email,
                            "",
                            email,
                            "",
                            true,
                            false,
                            false,
                            requesterAccount != null ? this.mCosConfig.hideUserPresenceUpdates(requesterAccount.getCOS()) : this.mGlobalConfig.hideUserPresenceUpdates(),
                            false
                    ));
          } else {
            singleResult.putString("status", "unknown_email_address");
          }
          results.putContainer(email, singleResult);
        }
      } catch (final NoSuchAccountException | InvalidRequestException e) {
        // A failed lookup marks only this email as unknown, and the rest of the request carries
        // on.
        singleResult.putString("status", "unknown_email_address");
        results.putContainer(email, singleResult);
      }
    }
    for (final String id : request.getBody().optListString("user_ids", Collections.emptyList())) {
      final Container singleResult = new ContainerImpl();
      try {
        // An id the cluster resolver recognises is treated as an anonymous user hosted on the
        // named server; any other id is looked up as a regular account.
        final Optional<String> anonymousServer = this.mClusterResolver.resolveAnonymous(id);
        if (anonymousServer.hasValue()) {
          if (this.mProvisioning.getLocalServer().getName().equals(anonymousServer.get())) {
            // Anonymous users are always marked anonymous and able to video call, but not
            // invitable to spaces and not licensed.
            final UserProvider.User anonymous = this.mUserProvider.getAnonymous(id);
            singleResult.putString("status", "ok");
            singleResult.putContainer("user_details", extractUserDetails(
                    request.getApiVersion(),
                    anonymous.getDisplayName(),
                    anonymous.getId(),
                    anonymous.getName(),
                    anonymous.getDomainId(),
                    true,
                    true,
                    false,
                    requesterAccount != null ? this.mCosConfig.hideUserPresenceUpdates(requesterAccount.getCOS()) : this.mGlobalConfig.hideUserPresenceUpdates(),
                    false));
            results.putContainer(id, singleResult);
          } else {
            final Container subRequestBody = new ContainerImpl();
            subRequestBody.putListString("user_ids", Collections.singletonList(id));
            requests.add(
                    new Request(
                            anonymousServer.get(),
                            this.mProvisioning.getLocalServer().getName(),
                            request.getUserId(),
                            request.getApiVersion(),
                            request.getApiName(),
                            true,
                            subRequestBody));
          }
        } else {

          // If this throws NoSuchAccountException, the catch below reports the id as
          // unknown_user_id instead of failing the request.
          final Account account = this.mProvisioning.assertAccountById(id);
          final boolean isLicensed = this.mAccountConfig.isTeamChatEnabledAndLicensed(account);
          if (account.isLocalAccount()) {
            singleResult.putString("status", "ok");
            singleResult.putContainer("user_details", extractUserDetails(
                    request.getApiVersion(),
                    account.getDisplayName(),
                    account.getId(),
                    account.getName(),
                    account.getDomainId(),
                    false,
                    this.mAccountConfig.isVideoChatEnabled(account),
                    isLicensed,
                    requesterAccount != null ? this.mCosConfig.hideUserPresenceUpdates(requesterAccount.getCOS()) : this.mGlobalConfig.hideUserPresenceUpdates(),
                    isLicensed));
            results.putContainer(id, singleResult);
          } else {
            final Container subRequestBody = new ContainerImpl();
            subRequestBody.putListString("user_ids", Collections.singletonList(id));
            requests.add(
                    new Request(
                            account.getMailHost(),
                            this.mProvisioning.getLocalServer().getName(),
                            request.getUserId(),
                            request.getApiVersion(),
                            request.getApiName(),
                            true,
                            subRequestBody));
          }
        }
      } catch (final NoSuchAccountException e) {
        singleResult.putString("status", "unknown_user_id");
        results.putContainer(id, singleResult);
      }
    }

    // Each remote answer carries its own results container. Its entries are copied in under the
    // keys the remote server returned, next to the locally built ones.
    final Collection<Answer> answers = this.mRequestRouter.processRequests(requests);
    for (final Answer answer : answers) {
      final Container subResults = answer.getBody().getContainer("results");
      for (final String key : subResults.keySet()) {
        results.putContainer(key, subResults.getContainer(key));
      }
    }

    final Container answer = new ContainerImpl();
    answer.putContainer("results", results);

    // Whenever execute returns it answers 200, and per-item outcomes are carried only in each
    // item's status field.
    return request.answer(200, answer);
  }

  /**
   * Searches the requester's mailbox, newest first, and returns the first hit whose contact has an
   * email address equal to the given one ignoring case. It returns empty when no hit matches.
   */
  @VisibleForTesting
  public Optional<Contact> searchInContacts(final Account requester, final String email) {
    final Mailbox mailbox = this.mMailboxManager.getMailboxByAccount(requester);
    // contact items under the folders with ids 7 and 13
    final QueryResults search = mailbox.search(new OperationContext(requester),
            "underid:7 OR underid:13",
            new byte[] {6},
            SortedBy.DATE_DESC, 10);
    while (search.hasNext()) {
      // getMailItem gives a java.util.Optional that is empty when the hit has no item. The lambda
      // wraps the match in the library's own Optional, so a match needs both layers to hold a
      // value.
      final java.util.Optional<Optional<Contact>> possibleRes = search.getNext().getMailItem().map((item) -> {
        final Contact cnt = item.toContact();
        if (cnt
                .getEmailAddresses()
                .stream()
                .anyMatch(email::equalsIgnoreCase)) {
          return Optional.of(cnt);
        }
        return Optional.empty();
      });
      if (possibleRes.isPresent() && possibleRes.get().hasValue()) {
        return possibleRes.get();
      }
    }
    return Optional.empty();
  }

  /**
   * Builds one user's details container from the given fields plus the stored user info. Every
   * lookup path in execute calls it.
   */
  private Container extractUserDetails(
          final int apiVersion,
          final String displayName,
          final String userId,
          final String name,
          final String domainId,
          final boolean isAnonymous,
          final boolean canVideoChat,
          final boolean canBeInvitedToSpaces,
          final boolean hideUserPresenceUpdates,
          final boolean isLicensed) throws SQLException {
    final Container userDetails = new ContainerImpl();
    userDetails.putString("name", displayName);
    // An empty userId, as used for contact matches, leaves the id key out entirely.
    if (!userId.isEmpty()) {
      userDetails.putString("id", userId);
    }
    userDetails.putString("email", name);
    userDetails.putBoolean("anonymous", isAnonymous);
    userDetails.putBoolean("is_licensed", isLicensed);

    // Version 1 clients get a capabilities list; every other version gets a container of two
    // booleans.
    switch (apiVersion) {
      case 1:
        userDetails.putListString("capabilities", Collections.singletonList(
                "random-capability-still-undefined"));
        break;
      default:
        final Container capabilities = new ContainerImpl();
        capabilities.putBoolean("can_be_invited_to_space", canBeInvitedToSpaces);
        capabilities.putBoolean("can_video_call", canVideoChat);

        userDetails.putContainer("capabilities", capabilities);
        break;
    }

    // The stored info for this user id supplies the image timestamp, the last-seen time, the hash
    // and the status message.
    final Container userInfo = this.mUserStatements.getUserInfo(userId);

    // The image URL needs all three conditions: a recorded image_update, an actual stored image,
    // and a non-empty domain id from which to build the public URL.
    if (userInfo.has("image_update")
            && this.mUserStatements.getUserImage(userId).hasValue()
            && !domainId.isEmpty()) {
      // The image name is the Base32 of userId, a dash and image_update. For example, id "u1" with
      // image_update 42 encodes "u1-42", so the URL changes whenever image_update changes.
      userDetails.putString("image_url",
              new StringBuilder()
                      .append(Utils.getPublicURLForDomain(
                              this.mProvisioning.getLocalServer(),
                              this.mProvisioning.assertDomainById(domainId),
                              "/zx/team"))
                      .append("/").append("getImage").append("?")
                      .append("image_name").append("=")
                      .append(new Base32().encodeAsString(
                              (userId
                                      + "-" + userInfo.getLong("image_update"))
                                      .getBytes()))
                      .toString());
    }

    // Clients below API version 11 always get presence. From version 11 on, presence is left out
    // when hiding is on, so version 12 with hiding true gets no presence key.
    if (apiVersion < 11 || !hideUserPresenceUpdates) {
      userDetails.putContainer(
              "presence",
              queryPresence(userId, userInfo));
    }

    if (userInfo.has("hash")) {
      userDetails.putString("hash", userInfo.getString("hash"));
    }

    // Always present, defaulting to an empty string when nothing is stored.
    userDetails.putString("status_message", userInfo.optString("status_message", ""));

    return userDetails;
  }

  /**
   * Reports online when the user has at least one active websocket. Otherwise it reports offline,
   * adding last_seen only when the stored info has it.
   */
  private Container queryPresence(final String userId, final Container userInfo) {
    final Container presence = new ContainerImpl();
    if (this.mWebsocketNotificationEngine.activeWebsockets(userId) > 0) {
      presence.putString("type", "online");
    } else {
      presence.putString("type", "offline");
      if (userInfo.has("last_seen")) {
        presence.putLong("last_seen", userInfo.getLong("last_seen"));
      }
    }
    return presence;
  }
}
