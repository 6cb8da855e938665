/*
 * Serves the remote side of a contact search. It reads the query, account id, folder prefix and
 * folder ids from the request, then runs the query in that account's local mailbox, limited to
 * those folders. Each hit is returned as a JSON field map under "response". A failure during the
 * search or the conversion is logged, returned under "error", and the response is marked not ok.
 * MailboxSearchProxy's remote search reads back exactly this shape.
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

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QueryResults;

public class MailboxSearchHandler extends ZEPAPIHandler {

  /**
   * MailboxSearchProxy builds its requests and parses the replies with these same constants, so
   * renaming one changes both ends of the exchange.
   */
  public static final String QUERY_PARAM = "query";
  public static final String ACCOUNT_ID_PARAM = "accountId";
  public static final String OK_RESPONSE_ARRAY = "response";
  public static final String ERROR_RESPONSE = "error";
  public static final String REQUEST = "remoteMailboxSearch";
  public static final String FOLDER_PREFIX = "folderPrefix";
  public static final String FOLDER_IDS = "folderIds";

  private final MailboxManager mailboxManager;
  private final MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory;
  private final SearchParamsBuilder            searchParamsBuilder;
  private final Provisioning provisioning;

  @Inject
  public MailboxSearchHandler(
      MailboxManager mailboxManager,
      MailboxSearchResultConverterFactory mailboxSearchResultConverterFactory,
      SearchParamsBuilder searchParamsBuilder,
      Provisioning provisioning
  )
  {
    this.mailboxManager = mailboxManager;
    this.mailboxSearchResultConverterFactory = mailboxSearchResultConverterFactory;
    this.searchParamsBuilder = searchParamsBuilder;
    this.provisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String        query = context.getParameter( QUERY_PARAM );
    String        accountId = context.getParameter( ACCOUNT_ID_PARAM );

    // The account lookup and the folder id parsing run before the try block. An unknown account,
    // or a folder id that is not a number, therefore escapes handle instead of producing an
    // "error" reply.
    Account account = provisioning.assertAccountById( accountId );
    Mailbox mbox = mailboxManager.getMailboxByAccount( account );

    String folderPrefix = context.getParameter(FOLDER_PREFIX);
    // Folder ids arrive as a set of strings, as the proxy sends them, and each is parsed back to a
    // long: {"7","257"} becomes 7 and 257 in the set's iteration order.
    List<Long> folderIds = context.getSet(FOLDER_IDS).stream().map(Long::parseLong).collect(Collectors.toList());

    try
    {
      QueryResults search = mbox.search(
          mbox.newOperationContext(),
          searchParamsBuilder.build( SearchParamsBuilder.addFolderFilterToQuery( query, folderIds, mbox ) ) );

      MailboxSearchResultConverter mailboxSearchResultConverter = mailboxSearchResultConverterFactory.create(account);
      // The prefix is put in front of each hit's folder path, so the caller gets the same
      // folderName a local search of this account would build.
      List<JSONObject> fieldContainerList = mailboxSearchResultConverter.convertToJSONList( search, accountId, folderPrefix );
      resp.json().put( OK_RESPONSE_ARRAY, fieldContainerList );
      resp.setOk();
    }
    catch( Exception e )
    {
      String errorString = ZEUtils.exceptionToString( e );
      ZELog.mobile.warn( String.format( "Unable to execute search %s on mailbox %s\n%s", query, mbox.getId(), errorString ) );
      resp.json().put( ERROR_RESPONSE, errorString );
      resp.setOk( false );
    }

    return resp;
  }
}
