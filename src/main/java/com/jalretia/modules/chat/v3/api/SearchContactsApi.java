/*
 * Answers a chat contact-search request by collecting people from the requester's mailbox contacts
 * and from GAL searches, then shaping them into an answer that depends on the API version. execute
 * reads the query and the only_internal flag and fills two sets, mailbox-derived contacts and
 * directory users, following the local, extended or global search mode configured for the
 * requester. For API versions 1 to 4 both sets are merged into one results list. Later versions
 * return users and the remaining contacts as separate lists. User details come from a
 * getUserDetails request routed to the local server, sent for at most sMaxLimit emails.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.Domain;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SortedBy;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.exceptions.ZimbraException;

public class SearchContactsApi implements Api
{
  public static final String LOCAL_SEARCH = "local";
  public static final String EXTENDED_SEARCH = "extended";
  public static final String GLOBAL_SEARCH = "global";

  /**
   * Caps each GAL search and the mailbox search, sizes the concurrent sets, limits how many emails
   * go into the details request, and is the threshold for more_results_available.
   */
  private static final int sMaxLimit = 10;
  private final Provisioning mProvisioning;
  private final RequestRouter mRequestRouter;
  private final MailboxManager mMailboxManager;
  private final AccountConfig mAccountConfig;
  private final AttributeList mAttributeList;

  @Inject
  public SearchContactsApi(
    Provisioning provisioning,
    RequestRouter requestRouter,
    MailboxManager mailboxManager,
    ConfigProvider configProvider,
    AttributeList attributeList
  )
  {
    this.mProvisioning = provisioning;
    this.mRequestRouter = requestRouter;
    this.mMailboxManager = mailboxManager;
    // The account config is fetched once here; execute resolves the search mode per requester from
    // it, and canChat reads chat enablement from it.
    this.mAccountConfig = configProvider.getAccountConfig();
    this.mAttributeList = attributeList;
  }

  /**
   * Equality and hash use only the email, so a HashSet keeps one entry per address. When two
   * entries share an address but have different names, whichever was added first stays.
   */
  private static class UserContact
  {

    private final String mEmail;
    private final String mFirstName;
    private final String mLastName;
    private final String mDisplayName;
    private final boolean mCanChat;

    UserContact(String email, String firstName, String lastName, String displayName, boolean canChat)
    {
      this.mEmail = email;
      this.mFirstName = firstName;
      this.mLastName = lastName;
      this.mDisplayName = displayName;
      this.mCanChat = canChat;
    }

    String getLastName()
    {
      return mLastName;
    }

    String getDisplayName()
    {
      return mDisplayName;
    }

    String getEmail()
    {
      return mEmail;
    }

    String getFirstName()
    {
      return mFirstName;
    }

    boolean canChat()
    {
      return mCanChat;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }
      UserContact that = (UserContact) o;
      return mEmail.equals(that.mEmail);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(mEmail);
    }
  }

  @Override
  public Answer execute(
    Request request
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    Account requester = mProvisioning.assertAccountById(request.getUserId());
    // A missing query becomes the empty string, and trimming makes a whitespace-only query count
    // as empty, which in every mode selects the auto-contacts branch.
    String query = request.getBody().optString("query", "").trim();
    // The switch below needs this to be a String; a null value would make the switch throw
    // NullPointerException instead of reaching the default case.
    String crossDomainSearchMode = (String) mAccountConfig.getValue(
      requester,
      mAttributeList.teamCrossDomainSearchMode
    );
    // Defaults to true when absent; when true, most branches keep only entries whose account has
    // generic chat enabled.
    boolean allInternalContacts = request.getBody().optBoolean("only_internal", true);
    // contacts holds mailbox-derived entries and users holds directory entries; both start as
    // HashSets and so deduplicate by email.
    Collection<UserContact> contacts = new HashSet<>();
    Collection<UserContact> users = new HashSet<>();

    switch (crossDomainSearchMode)
    {
      case LOCAL_SEARCH:
        // With an empty query getUserAutoContacts matches every auto-collected contact, because
        // every string contains the empty string.
        if (query.isEmpty())
        {
          contacts = getUserAutoContacts(requester, query);
          if (allInternalContacts)
          {
            // In local mode the internal filter also runs a GAL search for each chat-capable
            // contact's own email and keeps it only if that search returns an entry with the same
            // address.
            contacts = contacts
              .stream()
              .filter(UserContact::canChat)
              .filter(user -> getGalContacts(requester, user.getEmail()).contains(user))
              .collect(Collectors.toSet());
          }
          // Chat-capable contacts are copied into users; for version 5 and later the removeAll in
          // the version switch then drops them from contacts, so they are listed only under
          // results.
          users.addAll(contacts.stream().filter(UserContact::canChat).collect(Collectors.toSet()));
        } else
        {
          // A non-empty local query uses the requester-scoped GAL search as the user list.
          users = getGalContacts(requester, query);
          if (!allInternalContacts)
          {
            // Saved contacts stay in contacts, so for version 5 and later any that are not also in
            // users reach contact_results.
            contacts = getUserSavedContacts(requester, query);
            users.addAll(contacts
                           .stream()
                           .filter(users::contains)
                           .collect(Collectors.toSet()));
          }
        }
        break;
      case EXTENDED_SEARCH:
        if (query.isEmpty())
        {
          contacts = getUserAutoContacts(requester, query);
          if (allInternalContacts)
          {
            contacts = contacts
              .stream()
              .filter(UserContact::canChat)
              .collect(Collectors.toSet());
          }
        } else
        {
          if (TeamUtils.isPossibleEmailAddress(query))
          {
            mProvisioning
              .getAllDomains()
              .parallelStream()
              .filter(domain -> query.substring(query.lastIndexOf('@') + 1).equals(domain.getName()))
              .findAny()
              .map(domain -> getUserInDomain(query, domain))
              .orElse(Collections.emptySet())
              .stream()
              .filter(contactFromGal -> query.equals(contactFromGal.getEmail()))
              .filter(user -> !allInternalContacts || user.canChat())
              .findFirst()
              .ifPresent(users::add);
          }
          // The requester-scoped GAL results are added whatever only_internal says.
          users.addAll(getGalContacts(requester, query));
          if (!allInternalContacts)
          {
            contacts.addAll(getUserSavedContacts(requester, query));
          }
        }
        // In extended mode chat-capable contacts are promoted into users for both empty and
        // non-empty queries.
        users.addAll(contacts.stream().filter(UserContact::canChat).collect(Collectors.toSet()));
        break;
      case GLOBAL_SEARCH:
        if (query.isEmpty())
        {
          contacts = getUserAutoContacts(requester, query);
          if (allInternalContacts)
          {
            contacts = contacts
              .stream()
              .filter(UserContact::canChat)
              .collect(Collectors.toSet());
          }
        } else
        {
          // Global mode searches every domain through getAllUsersInCluster, and both lists are
          // filtered by chat capability when only_internal is true.
          users = getAllUsersInCluster(query)
            .stream()
            .filter(item -> !allInternalContacts || item.canChat())
            .collect(Collectors.toSet());

          contacts = getUserSavedContacts(requester, query)
            .stream()
            .filter(item -> !allInternalContacts || item.canChat())
            .collect(Collectors.toSet());
        }

        users.addAll(contacts.stream().filter(UserContact::canChat).collect(Collectors.toSet()));
        break;
      // Any other configured value stops the request with a RuntimeException naming the three
      // accepted values.
      default:
        throw new RuntimeException(
          "The current configuration value is not valid. The value is "
            + crossDomainSearchMode
            + ", but the only accepted values are: "
            + GLOBAL_SEARCH
            + ", "
            + EXTENDED_SEARCH
            + " or "
            + LOCAL_SEARCH
        );
    }

    // Versions 1 to 4 get a single merged list; adding users into the contacts set collapses
    // entries that share an email.
    switch (request.getApiVersion())
    {
      case 1:
      case 2:
      case 3:
      case 4:
        contacts.addAll(users);
        return generateV4Answer(request, contacts);

      default:
        // Removing users first keeps each email in at most one of the two lists.
        contacts.removeAll(users);
        return generateV5Answer(request, contacts, users);
    }
  }

  private Answer generateV5Answer(
    Request request,
    Collection<UserContact> contacts,
    Collection<UserContact> users
  )
    throws ServiceUnavailableException,
           TimeoutError,
           SQLException,
           ContainerDecoderException
  {
    Container answerBody = new ContainerImpl();
    // The flag uses the combined size before any truncation. For example, 8 users and 4 contacts
    // give 12 > 10, so it is true even though all entries fit in the output.
    answerBody.putBoolean("more_results_available", (contacts.size() + users.size()) > sMaxLimit);
    answerBody.putListContainer("results", retrieveUserDetails(request, users));
    // contact_results is not capped by sMaxLimit and is ordered by email.
    answerBody.putListContainer(
      "contact_results",
      contacts
        .stream()
        .map(item -> {
          Container contactResult = new ContainerImpl();
          contactResult.putString("email", item.getEmail());
          contactResult.putString("display_name", item.getDisplayName());
          contactResult.putString("first_name", item.getFirstName());
          contactResult.putString("last_name", item.getLastName());
          return contactResult;
        })
        .sorted(Comparator.comparing(item -> item.getString("email")))
        .collect(Collectors.toList())
    );
    return request.answer(200, answerBody);
  }

  private Answer generateV4Answer(
    Request request,
    Collection<UserContact> contacts
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    Container answerBody = new ContainerImpl();
    // True only when the merged set holds more than sMaxLimit entries, which is more than
    // retrieveUserDetails will send.
    answerBody.putBoolean("more_results_available", contacts.size() > sMaxLimit);
    answerBody.putListContainer("results", retrieveUserDetails(request, contacts));
    return request.answer(200, answerBody);
  }

  private Collection<Container> retrieveUserDetails(
    Request request,
    Collection<UserContact> users
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    // The limit is applied to an unordered collection, so which sMaxLimit emails are kept depends
    // on the set's iteration order.
    Collection<String> userEmails = users.stream().map(UserContact::getEmail).limit(sMaxLimit).collect(Collectors.toSet());

    if (!userEmails.isEmpty())
    {
      Container requestBody = new ContainerImpl();
      requestBody.putListString("emails", userEmails);

      // The details request goes to the local server as both source and target, with the caller's
      // user id and API version.
      Answer answer = mRequestRouter.processRequest(
        new Request(
          mProvisioning.getLocalServer().getName(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          "getUserDetails",
          false,
          requestBody
        )
      );

      Container results = answer.getBody().getContainer("results");
      HashSet<String> uniqueUsers = new HashSet<>();
      // Keys of the results container are collected and sorted, so the output is ordered by key.
      results.forEach(json -> uniqueUsers.add(json.getKey()));
      return uniqueUsers
        .stream()
        .sorted()
        .map(key -> {
          Container details = results.getContainer(key);
          // Entries whose status is not "ok" become empty containers, which the filter below
          // removes; distinct drops containers that compare equal.
          if ("ok".equals(details.getString("status")))
          {
            return details.getContainer("user_details");
          }
          return new ContainerImpl();
        })
        .distinct()
        .filter(item -> !item.isEmpty())
        .collect(Collectors.toList());
    }

    // No request is routed when there are no emails.
    return Collections.emptySet();
  }


  private Collection<UserContact> getUserInDomain(
    String query,
    Domain domain
  )
  {
    // Searches one domain with offset 0 and at most sMaxLimit hits, using the account from
    // getZimbraUser.
    return mProvisioning
      .galSearch(mProvisioning.getZimbraUser(), domain, query, 0, sMaxLimit)
      .getContactList()
      .stream()
      .map(this::fromGalContact)
      .collect(Collectors.toSet());
  }

  private UserContact fromGalContact(Provisioning.GalSearchResult.GalContact contact)
  {
    // Each converted contact costs an account lookup in canChat; the name fields fall back to an
    // empty string through the library Optional.
    String email = contact.getSingleAttr("email");
    return new UserContact(
      email,
      (String) Optional.of(contact.getSingleAttr("firstName")).orElse(""),
      (String) Optional.of(contact.getSingleAttr("lastName")).orElse(""),
      (String) Optional.of(contact.getSingleAttr("displayName")).orElse(""),
      canChat(email)
    );
  }

  private Collection<UserContact> getUserAutoContacts(Account requester, String query)
  {
    // Initial capacity only; the set can grow past sMaxLimit because every matching address is
    // added.
    Collection<UserContact> contacts = ConcurrentHashMap.newKeySet(sMaxLimit);
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(requester.getId());
    // folder 13: automatically collected (emailed) contacts
    mailbox.getContacts(new OperationContext(requester), 13)
      .forEach(contact -> contact.getEmailAddresses().forEach(
        email -> {
          // Matching is a case-insensitive substring test on fullName or the address. For example,
          // query "ann" matches fullName "Joanna Smith", and then each of her addresses becomes
          // its own entry with only the first name set.
          if ((contact.get("fullName") != null && contact.get("fullName").toLowerCase().contains(query.toLowerCase())) ||
            email.toLowerCase().contains(query.toLowerCase()))
          {
            contacts.add(new UserContact(email, contact.getName(), "", "", this.canChat(email)));
          }
        }
      ));
    return contacts;
  }

  private Collection<UserContact> getUserSavedContacts(Account requester, String query)
  {
    Collection<UserContact> contacts = ConcurrentHashMap.newKeySet(sMaxLimit);
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(requester.getId());
    // An empty query reads the whole contacts folder without any matching.
    if (query.isEmpty())
    {
      // folder 7: the user's contacts folder
      mailbox.getContacts(new OperationContext(requester), 7)
        .forEach(contact -> contact.getEmailAddresses().forEach(
          email -> contacts.add(new UserContact(email, contact.getName(), "", "", canChat(email)))
        ));
    } else
    {
      // Otherwise the mailbox search returns at most sMaxLimit hits, newest first. A hit can carry
      // several addresses, so the set may exceed sMaxLimit.
      try
      {
        // item type 6: contact
        QueryResults contactsSearchResult = mailbox.search(
          mailbox.newOperationContext(),
          query,
          new byte[]{6},
          SortedBy.DATE_DESC,
          sMaxLimit
        );
        while (contactsSearchResult.hasNext())
        {
          contactsSearchResult.getNext().getMailItem().ifPresent(
            item -> {
              Contact contact = item.toContact();
              contact.getEmailAddresses()
                .forEach(
                  email -> contacts.add(new UserContact(
                    email,
                    contact.getName(),
                    "",
                    "",
                    canChat(email)
                  ))
                );
            }
          );
        }
      } catch (ZimbraException ex)
      {
        // Entries gathered before the failure are kept and returned.
        ZELog.chat.warn("Saved contacts search failed for user " + requester.getId() + ": " + ex.getMessage());
      }
    }
    return contacts;
  }

  private Collection<UserContact> getAllUsersInCluster(String query)
  {
    final Account user = mProvisioning.getZimbraUser();
    // A concurrent set is required because domains are processed by a parallel stream.
    final Set<UserContact> contacts = ConcurrentHashMap.newKeySet(sMaxLimit);
    try
    {
      // Each domain contributes up to sMaxLimit entries, so the total scales with the number of
      // domains; hits without an email are skipped.
      mProvisioning.getAllDomains()
        .parallelStream()
        .forEach(domain -> mProvisioning
          .galSearch(user, domain, query, 0, sMaxLimit)
          .getContactList()
          .stream()
          .filter(contact -> Objects.nonNull(contact.getSingleAttr("email")))
          .forEach(contact -> contacts.add(fromGalContact(contact))));
    } catch (PermissionDeniedException ex)
    {
      ZELog.chat.warn("User " + user.getId() + " doesn't have enough permissions in order to perform a GAL search");
      // On permission failure everything is discarded, including entries already added from
      // domains that succeeded.
      contacts.clear();
    }

    return contacts;
  }

  private Collection<UserContact> getGalContacts(Account requester, String query)
  {
    Provisioning.GalSearchResult result;
    try
    {
      // On permission denial an empty result is used, so callers see no directory users rather
      // than an error.
      result = mProvisioning.galSearch(requester, query, 0, sMaxLimit);
    } catch (PermissionDeniedException ex)
    {
      ZELog.chat.warn("User " + requester.getId() + " doesn't have enough permissions in order to perform a GAL search");
      result = new Provisioning.GalSearchResult();
    }

    return result.getContactList()
      .stream()
      .filter(Objects::nonNull)
      .map(this::fromGalContact)
      .collect(Collectors.toSet());
  }

  private boolean canChat(String email)
  {
    try
    {
      final Account account = mProvisioning.getAccountByName(email);
      // True only for an existing account with generic chat enabled; an InvalidRequestException
      // from the lookup is treated as false.
      return account != null && mAccountConfig.isGenericChatEnabled(account);
    }
    catch (InvalidRequestException ignored)
    {
      return false;
    }
  }
}
