/*
 * Builds the Find action, which writes a start event, one result event per hit and an end event
 * carrying the range and the number of results written. The range text, 0-99 by default, is parsed
 * once and bounds either kind of search. A global address list search maps fixed attributes of
 * each contact into the result. A mailbox search builds a query from the free text, optionally
 * prefixed with a folder restriction, and turns each message hit into email properties. The static
 * helper formats the recipients of one kind for those properties.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.types.SyncObjectRange;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.FindResponseStartEvent;
import com.jalretia.modules.mobile.v2.as.events.data.FindPropertiesGalData;
import com.jalretia.modules.mobile.v2.as.events.data.FindPropertiesMailboxData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseEndData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResponseStartData;
import com.jalretia.modules.mobile.v2.as.events.data.FindResultResponseData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.utils.MailboxMobileSearcher;

import java.time.Instant;
import java.time.ZoneOffset;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Item;
import org.openzal.zal.Message;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SearchHit;

/**
 * Answers Find (16.1): the free text is searched in the global address list or in the mailbox
 * (restricted to a folder when one is given), within the range asked for.
 */
public class FindActionFactory
{
  /**
   * Type filter handed to the mailbox searcher on every mailbox Find.
   */
  private static final byte[] MESSAGE_TYPES = { 5 };

  private final MailboxMobileSearcher mMailboxMobileSearcher;
  private final Provisioning          mProvisioning;

  @Inject
  public FindActionFactory(MailboxMobileSearcher mailboxMobileSearcher, Provisioning provisioning)
  {
    mMailboxMobileSearcher = mailboxMobileSearcher;
    mProvisioning = provisioning;
  }

  public Action create(final Context context, final Optional<String> searchId, final Optional<ExecuteSearch> executeSearch)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // A request with no ExecuteSearch, or with no free text, gets only an InvalidRequest start
        // event, with no results and no end event.
        if (!executeSearch.hasValue() || !executeSearch.getValue().getFreeText().hasValue())
        {
          new FindResponseStartData(FindResponseStartEvent.Status.InvalidRequest).encode(writer, encoder);
          return;
        }
        ExecuteSearch search = executeSearch.getValue();
        // The range string is kept as given, or as the default, because the end event echoes this
        // text rather than the parsed bounds.
        String range = search.getRange().optValue("0-99");
        SyncObjectRange bounds = SyncObjectRange.fromString(range);
        // The Success start event goes out before any search runs; result events follow it and the
        // end event closes the response.
        new FindResponseStartData(FindResponseStartEvent.Status.Success).encode(writer, encoder);
        // Counts only the results actually encoded; this is the number the end event reports.
        int total = 0;
        if (search.getGalSearch().optValue(false))
        {
          for (Provisioning.GalSearchResult.GalContact contact :
            mProvisioning.galSearch(context.getAccount(), search.getFreeText().getValue(), bounds.getStart(), bounds.getLimit())
              .getContactList())
          {
            // Global address list results carry empty server and folder ids and a null last
            // property; each other field is read with getSingleAttr under its attribute name.
            new FindResultResponseData("", "Contacts", "", new FindPropertiesGalData(
              contact.getSingleAttr("fullName"), contact.getSingleAttr("workPhone"), contact.getSingleAttr("office"),
              contact.getSingleAttr("jobTitle"), contact.getSingleAttr("company"), contact.getSingleAttr("uid"),
              contact.getSingleAttr("firstName"), contact.getSingleAttr("lastName"), contact.getSingleAttr("homePhone"),
              contact.getSingleAttr("mobilePhone"), contact.getSingleAttr("email"), null)).encode(writer, encoder);
            total++;
          }
        }
        else
        {
          String query = search.getFreeText().getValue();
          if (search.getCollectionId().hasValue())
          {
            // Restricts the search to one folder: a collection id that parses to 7 with the text
            // report gives the query inid:7 report.
            query = "inid:" + ItemId.fromString(search.getCollectionId().getValue()).getItemId() + " " + query;
          }
          // The parsed bounds travel with the query, so the paging is done by the searcher, not in
          // this loop.
          QueryResults results = mMailboxMobileSearcher.searchOnMailBoxAccount(context.getAccount(), query, MESSAGE_TYPES, bounds);
          try
          {
            while (results.hasNext())
            {
              SearchHit hit = results.getNext();
              java.util.Optional<Item> hitItem = hit.getMailItem();
              // Hits without a mail item are skipped and not counted, so total can be lower than
              // the number of hits.
              if (!hitItem.isPresent())
              {
                continue;
              }
              Item item = hitItem.get();
              Message message = item.toMessage();
              MimeMessage mime = message.getMimeMessage();
              // The result's server id is rebuilt from the item's numeric id through ItemId, and
              // the folder id is sent as its number in text.
              new FindResultResponseData(new ItemId(item.getId()).toString(), "Email", String.valueOf(item.getFolderId()),
                new FindPropertiesMailboxData(
                  message.getSubject(),
                  Instant.ofEpochMilli(message.getDate()).atZone(ZoneOffset.UTC),
                  addresses(mime, RecipientType.TO),
                  addresses(mime, RecipientType.CC),
                  addresses(mime, RecipientType.BCC),
                  (byte) 1,
                  !message.isUnread(),
                  false,
                  message.getFragment(),
                  mime.isMimeType("multipart/mixed"),
                  mime.getFrom() == null ? "" : InternetAddress.toUnicodeString(mime.getFrom())
                )).encode(writer, encoder);
              total++;
            }
          }
          finally
          {
            // Closed in finally, so the results are released even when reading a message or
            // encoding a hit throws.
            results.close();
          }
        }
        // Reached by both branches; it reports the range text and the count that was written.
        new FindResponseEndData(range, total).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "FindAction";
      }
    };
  }

  /**
   * Returns the recipients of one kind as a Unicode address list, or an empty string when
   * getRecipients gives null because the message has none of that kind.
   */
  private static String addresses(MimeMessage mime, RecipientType type) throws Exception
  {
    javax.mail.Address[] addresses = mime.getRecipients(type);
    return addresses == null ? "" : InternetAddress.toUnicodeString(addresses);
  }
}
