/*
 * Base for handlers that reply with a JSON list of mailboxes whose info passes a filter set by the
 * subclass. handle walks every mailbox id from the MailboxInfoProvider, resolves its account id
 * through MailboxManager, asks the provider for that mailbox's info and keeps the entry only when
 * mailboxInfoShouldBeDisplayed returns true. The reply has the form {"mailboxes": [{"id", "info"},
 * ...]}.
 */
package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;

public abstract class AbsMailboxesInfoDisplayerHandler extends ZEPAPIHandler
{

  private final MailboxManager mailboxManager;
  private final MailboxInfoProvider mailboxInfoProvider;

  public AbsMailboxesInfoDisplayerHandler( MailboxManager mailboxManager, MailboxInfoProvider mailboxInfoProvider ){
    this.mailboxManager = mailboxManager;
    this.mailboxInfoProvider = mailboxInfoProvider;
  }

  /**
   * Filter hook; returning false leaves the mailbox out of the response.
   */
  protected abstract boolean mailboxInfoShouldBeDisplayed( MailboxInfo mailboxInfo );

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    try {
      JSONArray json = new JSONArray();

      // A single encoder is reused for every mailbox in the loop.
      MailboxInfo.Encoder encoder = new MailboxInfo.Encoder();
      for( Integer id : mailboxInfoProvider.getMailboxes() ) {
        final MailboxData data = mailboxManager.getMailboxData( id );
        final MailboxInfo info = mailboxInfoProvider.getMailboxInfo( data.getAccountId(), data.getId() );
        if( mailboxInfoShouldBeDisplayed( info ) ) {
          JSONObject mailboxJson = new JSONObject();
          mailboxJson.put( "id", id );
          mailboxJson.put( "info", encoder.encode( info ) );
          json.add( mailboxJson );
        }
      }

      JSONObject resp = new JSONObject();
      resp.put( "mailboxes", json );

      response.setResponse( resp );
      response.setOk();

    } catch (Exception ex) {
      // A failure on any one mailbox discards the entries already collected, and the whole
      // response is built from the exception instead.
      ZELog.powerstore.warn( ZEUtils.exceptionToString(ex) );
      response = ZEPAPIResponse.fromException( ex );
    }
    return response;
  }
}
