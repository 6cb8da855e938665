/*
 * Returns the four checkpoint columns of one account's row in zimbra.mailbox. handle runs the
 * query inside a Try. On success the values go under "result" and the response is ok; on any
 * failure the exception text goes under "error" and the response is marked not ok.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class InternalGetCheckpointHandler extends ZEPAPIHandler
{
  public static final String REQUEST = "InternalGetCheckpointHandler";
  public static final String RESPONSE = "result";
  public static final String ERROR_RESPONSE = "error";
  public static final String ACCOUNT = "account";
  /**
   * Takes a single positional parameter, bound to the account id from the request.
   */
  private static final String QUERY = "SELECT item_id_checkpoint, size_checkpoint, change_checkpoint, itemcache_checkpoint FROM zimbra.mailbox WHERE account_id=?";
  public static final String ITEM_ID_CHECKPOINT = "item_id_checkpoint";
  public static final String SIZE_CHECKPOINT = "size_checkpoint";
  public static final String CHANGE_CHECKPOINT = "change_checkpoint";
  public static final String ITEMCACHE_CHECKPOINT = "itemcache_checkpoint";

  private final ZimbraDatabase.ConnectionProvider connectionProvider;

  @Inject
  public InternalGetCheckpointHandler(
      ZimbraDatabase.ConnectionProvider connectionProvider
  )
  {
    this.connectionProvider = connectionProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    final String accountId = context.getParameter(ACCOUNT);
    final Try<ZEPAPIResponse> respTry =
        Try.of(
            () ->
            {
              final ZEPAPIResponse checkpointResp = new ZEPAPIResponse();
              final Connection connection = this.connectionProvider.getConnection();
              PreparedStatement preparedStatement = null;
              try
              {
                preparedStatement = connection.prepareStatement(QUERY);
                int idx = 0;
                // ++idx makes the first index 1, because JDBC parameters count from 1.
                preparedStatement.setString(++idx, accountId);

                final ResultSet resultSet = preparedStatement.executeQuery();
                final JSONObject json = new JSONObject();
                // Only the first row is read. When no row matches the account, "result" is an
                // empty JSON object and the response is still ok.
                if (resultSet.next())
                {
                  json.put(ITEM_ID_CHECKPOINT, resultSet.getInt(ITEM_ID_CHECKPOINT));
                  json.put(SIZE_CHECKPOINT, resultSet.getLong(SIZE_CHECKPOINT));
                  json.put(CHANGE_CHECKPOINT, resultSet.getInt(CHANGE_CHECKPOINT));
                  json.put(ITEMCACHE_CHECKPOINT, resultSet.getInt(ITEMCACHE_CHECKPOINT));
                }

                checkpointResp.json().put(RESPONSE, json);
              }
              finally
              {
                // The statement and connection are closed whether the query succeeds or fails.
                // Errors from the connection close are caught in their own Try, so they do not
                // replace the query's own result or exception.
                ZEUtils.closeQuietly(preparedStatement);
                Try.of(() ->
                       {
                         connection.close();
                         return null;
                       });
              }
              return checkpointResp.setOk();
            }
        ).mapError(e ->
                   {
                     // The failure is logged, and the same exception is passed on unchanged so it
                     // can be written into the error response below.
                     final String errorString = ZEUtils.exceptionToString(e);
                     ZELog.ha.warn(String.format("Unable to retrieve checkpoints\n%s", errorString));
                     return e;
                   });

    if (respTry.isSuccess())
    {
      return respTry.getOrThrow();
    }
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put(ERROR_RESPONSE, ZEUtils.exceptionToString(respTry.getErrorOrThrow()));
    return resp.setOk(false);
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return true;
  }
}
