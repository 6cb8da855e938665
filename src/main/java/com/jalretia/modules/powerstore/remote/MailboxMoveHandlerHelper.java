/*
 * Shared helpers for mailbox-move handlers. One pair sets up and ends a frozen log context
 * labelled with the move stage. Another pair reads and writes move notes, stored as JSON in the
 * mailbox's "MAILBOX_MOVED" config section and matched by destination host. The static methods
 * format database error messages and wrap errors with extra context.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.MailboxMoveDbWrapperError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZeLogContext;

import java.util.Objects;

import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class MailboxMoveHandlerHelper
{
  /**
   * Name of the mailbox config section that holds the move notes as JSON.
   */
  public static final String sMAILBOX_MOVE_SECTION  = "MAILBOX_MOVED";

  protected final Provisioning mProvisioning;

  private final Clock      mClock;

  @Inject
  public MailboxMoveHandlerHelper(
      Provisioning provisioning,
      final Clock clock
  ){
    mProvisioning = provisioning;
    mClock = clock;
  }

  /**
   * The log context is tied to the current thread's context stack; pair each call with
   * endLogContext.
   */
  public void beginLogContext(Account account,
                              String sourceHost,
                              String name)
  {
    String destination = mProvisioning.getLocalServer().getName();

    ZeLogContext mLog = CurrentZeLogContext.begin();
    mLog.setAccount(account);

    StringBuilder sb = new StringBuilder();
    // Stage label is name, colon, source host, arrow and this server's name, e.g.
    // "copy:hostA->hostB".
    sb.append(name)
        .append(":")
        .append(sourceHost)
        .append("->")
        .append(destination);

    mLog.set("stage", sb.toString());
    mLog.setLoggerName("MailboxMove");
    mLog.freeze();
  }

  public void endLogContext()
  {
    // Ends only a context that is not the root, so calling this without a matching begin does not
    // end the root context.
    if (!CurrentZeLogContext.current().isRootContext())
    {
      CurrentZeLogContext.current().end();
    }
  }

  public Container getMailboxNotes(Mailbox mailbox)
  {
    return getMailboxNotes(mailbox, null);
  }

  /**
   * Returns an empty container when the section is missing, cannot be parsed, or names a different
   * destination host. With a null destinationHost, any note that has a destination_host is
   * dropped, because equals(null) is false.
   */
  public Container getMailboxNotes(Mailbox mailbox, @Nullable String destinationHost)
  {
    try
    {
      // Reads the same section name as sMAILBOX_MOVE_SECTION, written here as a literal.
      Container mailboxMovedInfo = ZEUtils.buildContainer(mailbox.rawGetConfig("MAILBOX_MOVED"));
      if(mailboxMovedInfo.has("destination_host")
          && !mailboxMovedInfo.getString("destination_host").equals(destinationHost))
        return new ContainerImpl();

      return mailboxMovedInfo;
    } catch (Exception silenced){/*silenced*/}
    return new ContainerImpl();
  }

  /**
   * Passing an empty source host means no source_host key is written.
   */
  public void markMovedMailbox(Mailbox mailbox, Account account, final String destinationHost) {
    markMovedMailbox(mailbox, account, "", destinationHost);
  }

  public void markMovedMailbox(Mailbox mailbox, Account account, String sourceHost, final String destinationHost){
    // Starts from the existing notes only if they were written for the same destination, so
    // repeated marks keep earlier keys, while a new destination starts from an empty container.
    Container mailboxMovedInfo = getMailboxNotes(mailbox, destinationHost);
    mailboxMovedInfo.putString("account_name", account.getName());
    mailboxMovedInfo.putString("account_id", account.getId());
    if (!sourceHost.isEmpty())
      mailboxMovedInfo.putString("source_host", sourceHost);
    mailboxMovedInfo.putString("destination_host", destinationHost);
    // Each mark overwrites the date with the clock's current time.
    mailboxMovedInfo.putLong("date", mClock.now());
    try
    {
      mailbox.rawSetConfig(MailboxMoveHandlerHelper.sMAILBOX_MOVE_SECTION, mailboxMovedInfo.toJsonString());
    } catch (Exception e)
    {
      // A failed write is logged and passed on to the caller.
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * Serialises the row when one is given; a null row is passed on as null to the private overload.
   */
  public static String buildDbErrorInfo(String handlerName, String table, JSONArray row, int line){
    String toString = null;
    if(Objects.nonNull(row))
      toString = row.toString();

    return buildDbErrorInfo(handlerName, table, toString, line);
  }

  public static String buildDbErrorInfo(String handlerName, String table, Container row, int line){
    String toString = null;
    if(Objects.nonNull(row))
      toString = row.toJsonString();
    return buildDbErrorInfo(handlerName, table, toString, line);
  }

  private static String buildDbErrorInfo(String handlerName, String table, @Nullable String row, int line){
    StringBuilder error = new StringBuilder();
    error.append("Error during '").append(handlerName).append("' on table ").append(table);
    if(Objects.isNull(row)){
      error.append(" before updating first row ");
    } else {
      error.append(" on raw [").append(row).append("] line ").append(line);
    }
    return error.toString();
  }

  /**
   * Wraps the error with a context string and returns its JSON form.
   */
  public static JSONObject augmentExceptionDetails(ZxError e, String ctx){
    return new MailboxMoveDbWrapperError(ctx, e).toJSON();
  }


}
