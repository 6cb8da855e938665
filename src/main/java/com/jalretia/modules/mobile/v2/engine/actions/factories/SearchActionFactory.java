/*
 * Builds the action that writes a whole Search response in order: start, store status, the echoed
 * options, one result per hit, the store close with range and total, and the end. The store name
 * chooses between a global address list lookup by the request's free text and a mailbox query
 * passed in as an already built string. Both searches write each result to the writer as soon as
 * it is found. Each returns how many it wrote, and the close element reports that number.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.types.SyncObjectRange;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.SearchCommand;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.modules.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchGalProperty;
import com.jalretia.modules.mobile.v2.as.events.utils.SearchStore;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.utils.MailboxMobileSearcher;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SearchHit;

/**
 * Answers Search: in the global address list (store "GAL") by the text sent, or in the mailbox
 * (store "Mailbox") by the query built from the request, with the first hundred results.
 */
public class SearchActionFactory
{
  private static final String GAL           = "GAL";
  /**
   * Caps both searches. It is the limit passed to the address list search and to the mailbox
   * range, and the mailbox loop also stops there.
   */
  private static final int    MAX_RESULTS   = 100;
  private static final byte[] MESSAGE_TYPES = { 5 };

  private final MailboxMobileSearcher    mMailboxMobileSearcher;
  private final Provisioning             mProvisioning;
  private final MailboxManager           mMailboxManager;
  /**
   * Echoed when the command has no options, so the properties element is always written, with
   * every option empty.
   */
  private static final SyncOptions NO_OPTIONS = new SyncOptions(Optional.empty(), Optional.empty(), Optional.empty(),
    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
  private final ItemInformationExtractor mItemInformationExtractor;

  @Inject
  public SearchActionFactory(
    MailboxMobileSearcher mailboxMobileSearcher,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    ItemInformationExtractor itemInformationExtractor
  )
  {
    mMailboxMobileSearcher = mailboxMobileSearcher;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mItemInformationExtractor = itemInformationExtractor;
  }

  public Action create(final Context context, final SearchCommand command, final String query)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        new StartEvent().encode(writer, encoder);
        // The store status is written as Success before any search runs. If a search throws,
        // execute stops before the close and end events are written.
        new SearchResponseEvent(SyncStatus.Success, new SearchStore(Optional.of(SearchStore.SearchStoreStatus.Success)))
          .encode(writer, encoder);
        new SearchPropertiesEvent(Optional.of(command.getOptions().optValue(NO_OPTIONS))).encode(writer, encoder);
        // The store name is compared ignoring case, so "gal" also picks the address list. Any
        // other name searches the mailbox with the query argument, not the command's free text.
        // Missing free text becomes an empty string.
        int count = GAL.equalsIgnoreCase(command.getName())
          ? searchGal(context, command.getQuery().getFreeText().optValue(""), writer, encoder)
          : searchMailbox(context, query, writer, encoder);
        // The range is zero-based and inclusive: 3 results give "0-2". With none, the range is
        // left out and the total is 0.
        new SearchCloseStoreEvent(count > 0 ? Optional.of("0-" + (count - 1)) : Optional.<String>empty(), Optional.of(count))
          .encode(writer, encoder);
        new CloseSearchResponseEvent().encode(writer, encoder);
        new EndEvent().encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "SearchAction { " + command.getName() + " }";
      }
    };
  }

  private int searchGal(Context context, String text, AsWriter writer, Encoder encoder) throws Exception
  {
    int count = 0;
    // Results are encoded in the order the search returns them, at most MAX_RESULTS, and each one
    // is counted.
    for (Provisioning.GalSearchResult.GalContact contact :
      mProvisioning.galSearch(context.getAccount(), text, 0, MAX_RESULTS).getContactList())
    {
      List<SearchGalProperty> properties = new ArrayList<SearchGalProperty>();
      add(properties, SearchGalProperty.GalContactTags.DisplayName, contact.getSingleAttr("fullName"));
      add(properties, SearchGalProperty.GalContactTags.FirstName, contact.getSingleAttr("firstName"));
      add(properties, SearchGalProperty.GalContactTags.LastName, contact.getSingleAttr("lastName"));
      add(properties, SearchGalProperty.GalContactTags.EmailAddress, contact.getSingleAttr("email"));
      add(properties, SearchGalProperty.GalContactTags.Phone, contact.getSingleAttr("workPhone"));
      add(properties, SearchGalProperty.GalContactTags.HomePhone, contact.getSingleAttr("homePhone"));
      add(properties, SearchGalProperty.GalContactTags.MobilePhone, contact.getSingleAttr("mobilePhone"));
      add(properties, SearchGalProperty.GalContactTags.Company, contact.getSingleAttr("company"));
      add(properties, SearchGalProperty.GalContactTags.Title, contact.getSingleAttr("jobTitle"));
      add(properties, SearchGalProperty.GalContactTags.Office, contact.getSingleAttr("office"));
      new SearchStoreResultEvent(Optional.<String>empty(), Optional.<String>empty(), Optional.<ItemType>empty(),
        Optional.<WriteSearchPropertiesEvent>empty(), Optional.of(properties)).encode(writer, encoder);
      count++;
    }
    return count;
  }

  /**
   * Skips null and empty values. A contact with only a name and an email gets two properties; a
   * contact with none still yields a result with an empty property list.
   */
  private static void add(List<SearchGalProperty> properties, SearchGalProperty.GalContactTags name, String value)
  {
    if (value != null && !value.isEmpty())
    {
      properties.add(new SearchGalProperty(name, value));
    }
  }

  private int searchMailbox(Context context, String query, AsWriter writer, Encoder encoder) throws Exception
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getAccount());
    // The range asks for the first MAX_RESULTS hits, and the loop also stops after MAX_RESULTS
    // encoded results.
    QueryResults results = mMailboxMobileSearcher.searchOnMailBoxAccount(context.getAccount(), query, MESSAGE_TYPES,
      new SyncObjectRange(0, MAX_RESULTS));
    int count = 0;
    try
    {
      while (results.hasNext() && count < MAX_RESULTS)
      {
        SearchHit hit = results.getNext();
        java.util.Optional<Item> hitItem = hit.getMailItem();
        // Hits without a mail item are skipped and not counted.
        if (!hitItem.isPresent())
        {
          continue;
        }
        Item item = hitItem.get();
        // The server id is the ItemId string form of the item id; it is sent with the result and
        // also used to load the email data.
        String serverId = new ItemId(item.getId()).toString();
        try
        {
          EmailEventData data = mItemInformationExtractor.getEmailData(mailbox, serverId, item.toMessage());
          new SearchStoreResultEvent(Optional.of(serverId), Optional.of(String.valueOf(item.getFolderId())),
            Optional.of(ItemType.Email), Optional.of(new WriteSearchPropertiesEvent(Optional.of(data))), Optional.<List<SearchGalProperty>>empty()).encode(writer, encoder);
          count++;
        }
        catch (Exception e)
        {
          // A hit whose email data cannot be read is logged and skipped without counting, so the
          // count and the range match what was encoded.
          ZELog.mobile.warn("Skipping search result " + serverId + ": " + e.getMessage());
        }
      }
    }
    finally
    {
      // Closed in finally so the query results are released even when encoding a result throws.
      results.close();
    }
    return count;
  }
}
