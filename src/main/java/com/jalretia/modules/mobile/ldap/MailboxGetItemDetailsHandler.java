/*
 * Answers a remote item-details request. It reads the item id, account id and folder prefix from
 * the context, loads the item from that account's mailbox and converts it to JSON with a
 * per-account MailboxSearchResultConverter. A successful conversion goes under the "response" key
 * with the response marked OK. An empty conversion, or an exception while fetching or converting,
 * gives an "error" entry and a not-OK response.
 */
package com.jalretia.modules.mobile.ldap;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class MailboxGetItemDetailsHandler extends ZEPAPIHandler
{
  /**
   * These are the parameter names read from the context and the keys of the JSON reply.
   */
  public static final  String         ACCOUNT_ID_PARAM                = "accountId";
  public static final  String         OK_RESPONSE                     = "response";
  public static final  String         ERROR_RESPONSE                  = "error";
  public static final  String         REQUEST                         = "remoteGetItemDetails";
  public static final  String         FOLDER_PREFIX                   = "folderPrefix";
  public static final  String         ITEM_ID_PARAM                   = "itemId";
  private final        MailboxManager mailboxManager;
  private final        MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory;
  private final        Provisioning                        provisioning;


  @Inject
  public MailboxGetItemDetailsHandler(
    final MailboxManager mailboxManager,
    final MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory,
    final Provisioning provisioning
  )
  {
    this.mailboxManager = mailboxManager;
    this.mailboxSearchResultConverterFactory = mailboxSearchResultConverterFactory;
    this.provisioning = provisioning;
  }


  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    final int itemId = context.getInteger( ITEM_ID_PARAM, null );
    final String accountId = context.getParameter( ACCOUNT_ID_PARAM );
    final String folderPrefix = context.getParameter( FOLDER_PREFIX );
    // The account lookup and the mailbox fetch sit outside the try, so their exceptions leave
    // handle instead of becoming an error reply.
    final Account account = this.provisioning.assertAccountById( accountId );
    final Mailbox mbox = this.mailboxManager.getMailboxByAccount( account );
    try
    {
      final Item item = mbox.getItemById(
        mbox.newOperationContext(),
        itemId,
        (byte) 6
      );

      // A converter is created on each call for the target account; an empty result is reported as
      // "unable to find item" followed by the id.
      MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
      Optional<JSONObject> jsonItem = mailboxSearchResultConverter.convertToJSON(
        item,
        folderPrefix,
        accountId );

      if( jsonItem.isPresent() )
      {
        resp.json().put( OK_RESPONSE, jsonItem.get() );
        resp.setOk();
      }
      else
      {
        resp.json().put( ERROR_RESPONSE, "unable to find item "+itemId );
        resp.setOk( false );
      }
    }
    catch( Exception e )
    {
      // The full exception text is logged with the item and mailbox ids and is also returned to
      // the caller under "error".
      String errorString = ZEUtils.exceptionToString( e );
      ZELog.mobile.warn(
        String.format(
          "Unable to retrieve item %s on mailbox %s\n%s",
          itemId,
          mbox.getId(),
          errorString
        )
      );
      resp.json().put( ERROR_RESPONSE, errorString );
      resp.setOk( false );
    }

    return resp;
  }
}
