/*
 * Appends admin actions to monthly log files on the local server, and reads them back filtered for
 * reports, merging in matching actions fetched from the other servers of the cluster. addAction
 * writes each action as one length-prefixed UTF string (writeUTF) into the file named after the
 * current month. The local scans replay those records with readUTF across the files of every month
 * in the requested range. The remote path sends the same search parameters as a JSON request to
 * each other server and merges the decoded actions, counters and reachability into one
 * FilterLogResult. One flag shared across addAction calls limits write-failure and recovery
 * notifications to one per change of outcome.
 */
package com.jalretia.modules.admin;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.AdminActionListDecoder;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnableToReadLocalLogFilesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.json.KindObjectMapper;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.report.ZxAdminActivityReport;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Bound as a Guice singleton, so the write-status flag and the lock taken by addAction are shared
 * by every caller that gets this logger from the same injector.
 */
@Singleton
public class ZxAdminActivityLogger
{
  /**
   * Changes only when the outcome of a write differs from the previous one, so a run of failures
   * yields a single failure notification and the first later success yields a single recovery
   * notification. It is read and written only inside synchronized addAction.
   */
  private boolean mLastWriteSuccessful = true;

  /**
   * Year and two-digit month joined by an underscore; used both to name a month's log file and to
   * parse directory entries back into months.
   */
  private static final String             mStrDateFormat = "yyyy_MM";
  private final        ObjectWriter       mJSONActionWriter;
  private final        ObjectReader       mJSONActionReader;
  private final        Provisioning       mProvisioning;
  private final        ZEClientHelper     mClientHelper;
  private final        ConfigAccessor     mConfigAccessor;
  private final        ZENotifier         mZeNotifier;
  private final        ServerConfig       mServerConfig;

  @Inject
  private ZxAdminActivityLogger(
      Provisioning provisioning,
      ZEClientHelper clientHelper,
      ConfigAccessor configAccessor,
      ZENotifier zeNotifier,
      ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mClientHelper = clientHelper;
    mConfigAccessor = configAccessor;
    mZeNotifier = zeNotifier;
    // The reader is bound to ZxAdminAction, so readValue on one stored record string yields an
    // action object.
    mJSONActionReader = new KindObjectMapper().reader(ZxAdminAction.class);
    mJSONActionWriter = new KindObjectMapper().writer();
    // The server config is fetched once here; the log directory and the per-scan record limit are
    // looked up from it for the local server on each use.
    mServerConfig = configProvider.getServerConfig();
  }

  /**
   * Synchronized so concurrent appends cannot interleave bytes of two records in the same file.
   * writeUTF stores a two-byte length and then modified UTF-8, so an action whose JSON encodes to
   * more than 65535 bytes makes it throw UTFDataFormatException, an IOException that takes the
   * failure path below. No exception reaches the caller: a failed action is dropped.
   */
  public synchronized void addAction(ZxAdminAction action)
  {
    FileOutputStream fos = null;
    DataOutputStream dos = null;
    try {
      File logFile = getCurrentLogFile();
      File dir = logFile.getParentFile();
      // The second exists() check accepts a directory that another process created between the
      // first check and mkdirs, where mkdirs returns false.
      if (dir != null && (!dir.exists()) && (!dir.mkdirs()) && (!dir.exists())) {
        throw new IOException("Unable to create directory " + dir.getAbsolutePath());
      }
      // Opened in append mode so records accumulate, and the target is recomputed per call, so
      // writes move to a new file when the month changes.
      fos = new FileOutputStream(logFile, true);
      dos = new DataOutputStream(fos);
      dos.writeUTF(mJSONActionWriter.writeValueAsString(action));
      if (!mLastWriteSuccessful) {
        // Send success notification
        mLastWriteSuccessful = true;
        sendSuccessNotification();
      }
    }
    catch (IOException e) {
      // Only the first failure after a success notifies; later failures pass silently until a
      // write succeeds again.
      if (mLastWriteSuccessful) {
        // Send failure notification and disable notifier
        mLastWriteSuccessful = false;
        sendFailureNotification(e);
      }
    }
    finally {
      // Closing the wrapper also closes fos; the second close covers the case where the
      // DataOutputStream was never created.
      ZEUtils.closeQuietly(dos);
      ZEUtils.closeQuietly(fos);
    }
  }

  /**
   * Searches the whole calendar month containing the given date with no admin, action, address or
   * outcome filter and with auth actions included, but only on the servers that the partial report
   * lists as missing. The result cap of Integer.MAX_VALUE means the size check in the local scan
   * can never trigger. An IOException becomes UnableToReadLocalLogFilesError with the original
   * exception as its cause.
   */
  public FilterLogResult getActionList(
      Date month,
      ZxAdminActivityReport partialReport
  ) throws ZxError
  {
    ZxPair<Calendar, Calendar> pair = DateUtils.monthInterval(month);
    Calendar start = pair.first();
    Calendar end = pair.second();
    ZxLogSearchParameters sp = new ZxLogSearchParameters(
        null,
        null,
        null,
        start,
        end,
        null,
        null,
        Integer.MAX_VALUE,
        true);
    try {
      return filterActions(sp, partialReport);
    }
    catch (IOException ex) {
      ZxError newEx = new UnableToReadLocalLogFilesError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Same month-wide search as the overload above, but run on the local server and then on every
   * configured server, with no progress context.
   */
  public FilterLogResult getActionList(Date month) throws ZxError
  {
    ZxPair<Calendar, Calendar> pair = DateUtils.monthInterval(month);
    Calendar start = pair.first();
    Calendar end = pair.second();
    ZxLogSearchParameters sp = new ZxLogSearchParameters(
        null,
        null,
        null,
        start,
        end,
        null,
        null,
        Integer.MAX_VALUE,
        true);
    try {
      return filterActions(null, sp);
    }
    catch (IOException ex) {
      ZxError newEx = new UnableToReadLocalLogFilesError();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Queries each host in the list except the current server and merges its decoded actions and
   * counters into result. Any exception while sending, reading or decoding for a host records that
   * host in unreachableServers, and the loop moves on to the next host.
   */
  private void sendRequests(
      ZELegacyOperationContext context,
      JSONObject request,
      FilterLogResult result,
      Collection<String> serverList
  )
  {
    boolean multiserver = false;
    for (String host : serverList) {
      ZELinkStream stream = null;
      try {
        // The local server is skipped because callers scan the local files themselves; this
        // continue also bypasses the serversDone increment below, so callers count the local
        // server on their own.
        if (mConfigAccessor.getCurrentServer().equals(host)) {
          continue;
        }
        multiserver = true;
        stream = mClientHelper.sendRequestTo(request, host);
        JSONObject requestResponse = stream.getJSON().getJSONObject("result");
        JSONArray actionJSONArray = requestResponse.getJSONArray("actions");
        List<ZxAdminAction> serverActions =
            (new AdminActionListDecoder(actionJSONArray)).decode();
        result.adminActionList.addAll(serverActions);
        result.logsRead += requestResponse.getInt("logsRead");
        result.filesRead += requestResponse.getInt("filesRead");
        // Stays true only while every responding server reports that it read all its logs; one
        // server that stopped at its record limit makes the merged result false.
        result.allLogsRead = result.allLogsRead && requestResponse.getBoolean("allLogsRead");
        if (serverActions.isEmpty()) {
          result.emptyServers.add(host);
        }
        if (context != null) {
          context.setAttr("numLogs", result.adminActionList.size());
          context.setAttr("logsRead", result.logsRead);
          context.setAttr("filesRead", result.filesRead);
        }
      }
      catch (Exception ex) {
        result.unreachableServers.add(host);
      }
      finally {
        if (stream != null) {
          stream.close();
        }
      }
      if (context != null) {
        context.inc("serversDone");
      }
    }
    // Sorting runs only when at least one remote host was tried, even if it failed; with a
    // single-server list the order is the local file scan order.
    if (multiserver) {
      Collections.sort(result.adminActionList, new Comparator<ZxAdminAction>()
      {
        @Override
        public int compare(ZxAdminAction action, ZxAdminAction action2)
        {
          // Ascending by timestamp; Long.compare avoids the overflow that subtracting two
          // timestamps could cause.
          return Long.compare(action.mTimeStamp, action2.mTimeStamp);
        }
      }
      );
    }
  }

  /**
   * Calendars travel as epoch milliseconds or null. Because filterActions calls this after the
   * local scan, null bounds may already have been replaced by the local server's first and last
   * log months, and remote servers then receive those bounds.
   */
  private JSONObject prepareRequest(ZxLogSearchParameters searchParameters)
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "filterActions");
    request.put("requester", searchParameters.requester);
    request.put("admin", searchParameters.admin);
    request.put("actionName", searchParameters.actionName);
    request.put("calStart",
                searchParameters.calStart == null ? null :
                    searchParameters.calStart.getTimeInMillis()
    );
    request.put("calEnd",
                searchParameters.calEnd == null ? null :
                    searchParameters.calEnd.getTimeInMillis()
    );
    request.put("fromIP", searchParameters.fromIP);
    request.put("outcome", searchParameters.outcome);
    request.put("maxResultSize", searchParameters.maxResultSize);
    request.put("showAuths", searchParameters.showAuths);
    request.put("zxlink", Boolean.TRUE);
    return request;
  }

  /**
   * Fills in only the servers that the partial report lists as missing, and passes no progress
   * context to either the local scan or the remote requests.
   */
  private FilterLogResult filterActions(
      ZxLogSearchParameters searchParameters,
      ZxAdminActivityReport partialReport
  ) throws IOException
  {
    Collection<String> missingServers = partialReport.getMissingServerList();
    final FilterLogResult result;
    // When the local server is not missing, the result starts empty and only the remote hosts in
    // the missing list contribute.
    if (missingServers.contains(ZEConfig.getCurrentServer())) {
      result = filterActionsLocal(null, searchParameters);
    }
    else {
      result = new FilterLogResult();
    }
    JSONObject request = prepareRequest(searchParameters);
    sendRequests(null, request, result, missingServers);
    return result;
  }

  /**
   * Scans local files first, then queries every configured server. totServers is the full server
   * list, local included, and the local server is counted in serversDone here because sendRequests
   * skips it.
   */
  public FilterLogResult filterActions(
      ZELegacyOperationContext context,
      ZxLogSearchParameters searchParameters
  ) throws IOException
  {
    FilterLogResult result = filterActionsLocal(context, searchParameters);
    if (context != null) {
      context.inc("serversDone");
    }
    String[] serverList = mConfigAccessor.getServerList();
    if (context != null) {
      context.setAttr("totServers", serverList.length);
    }
    JSONObject request = prepareRequest(searchParameters);
    sendRequests(context, request, result, Arrays.asList(serverList));
    return result;
  }

  /**
   * Fills null bounds with the earliest and latest log months found on disk, which changes the
   * caller's search parameters. It then reads every record of every file of each month in range,
   * in name order. It returns early when matches exceed maxResultSize or when more records than
   * the configured limit have been read; otherwise it returns with allLogsRead true.
   */
  public FilterLogResult filterActionsLocal(
      ZELegacyOperationContext context,
      ZxLogSearchParameters searchParameters
  ) throws IOException
  {
    int maxLogs = mServerConfig.getMaxAdminLogLinesReadable(mProvisioning.getLocalServer());
    if (searchParameters.calStart == null) {
      searchParameters.calStart = getFirstAvailableLogMonth();
    }
    if (searchParameters.calEnd == null) {
      searchParameters.calEnd = getLastAvailableLogMonth();
    }
    // Both bounds stay null when the log directory is missing or empty, or when no entry name
    // parses as a month.
    if (searchParameters.calStart == null || searchParameters.calEnd == null) {
      return new FilterLogResult();
    }
    long start = searchParameters.calStart.getTimeInMillis();
    long end = searchParameters.calEnd.getTimeInMillis();
    List<ZxAdminAction> filtered = new ArrayList<>();
    FileInputStream fis = null;
    DataInputStream dis = null;
    Date[] monthArray = getMonths(searchParameters.calStart, searchParameters.calEnd);
    int logsRead = 0;
    int filesRead = 0;
    for (Date month : monthArray) {
      File[] logFiles = getLogFilesOfMonth(month);
      for (File file : logFiles) {
        try {
          fis = new FileInputStream(file);
          dis = new DataInputStream(fis);
          while (true) {
            String jsonAction;
            try {
              // readUTF throws EOFException both at a clean end of file and on a record cut short,
              // so either one ends this file's loop and counts the file as read.
              jsonAction = dis.readUTF();
              ++logsRead;
              if (context != null) {
                context.inc("logsRead");
              }
            }
            catch (EOFException e) {
              ++filesRead;
              if (context != null) {
                context.inc("filesRead");
              }
              break;
            }
            ZxAdminAction action;
            try {
              action = mJSONActionReader.readValue(jsonAction);
              // A record with a null admin or action name throws here and is logged and skipped
              // like an unparseable record.
              if (action.mAdmin.equals("zimbra")) {
                continue;
              }
              // Auth actions, matched case-insensitively, are dropped unless showAuths is set.
              if (action.mAction.equalsIgnoreCase("Auth") && (!searchParameters.showAuths)) {
                continue;
              }
            }
            catch (Exception e) {
              ZELog.admin.warn(
                  "Skipping action while building report: " + jsonAction + ". File: " +
                      file.getAbsoluteFile()
              );
              continue;
            }
            if (paramsSatisfied(
                searchParameters.requester,
                action,
                searchParameters.admin,
                searchParameters.actionName,
                start,
                end,
                searchParameters.fromIP,
                searchParameters.outcome
            )) {
              filtered.add(action);
              if (context != null) {
                context.inc("numLogs");
              }
              // With maxResultSize 50 the scan stops at the 51st match and returns 51 actions.
              // This return passes only the list and not the logsRead and filesRead counts.
              if (filtered.size() > searchParameters.maxResultSize) {
                return new FilterLogResult(filtered);
              }
            }
            // Records that were skipped or failed to parse jump past this check through continue,
            // so the limit is tested at the next record that reaches here. With a limit of 1000,
            // the return follows the 1001st such record. filesRead + 1 counts the file that was
            // only partly read.
            if (logsRead > maxLogs) {
              return new FilterLogResult(filtered, logsRead, filesRead + 1, false);
            }
          }
        }
        catch (Exception e) {
          ZELog.admin.warn(
              "Skipping action while building report: cannot access to file " +
                  file.getAbsoluteFile() +
                  '\n' +
                  ZEUtils.exceptionToString(e)
          );
        }
        finally {
          // The stream variables are reused for every file, so both are closed before the next
          // file is opened.
          ZEUtils.closeQuietly(dis, fis);
        }
      }
    }
    return new FilterLogResult(filtered, logsRead, filesRead, true);
  }

  /**
   * Works like filterActions, but the local scan keeps the newest matches and the remote servers
   * receive filterActionsNewestToLast. The request is built here with the same fields as
   * prepareRequest. If the local scan filled in missing bounds, those bounds are what is sent.
   */
  public FilterLogResult filterActionsNewestToLast(
      ZELegacyOperationContext context,
      ZxLogSearchParameters searchParameters
  ) throws IOException
  {
    FilterLogResult result = filterActionsNewestToLastLocal(context, searchParameters);
    if (context != null) {
      context.inc("serversDone");
    }
    boolean multiserver = false;
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "filterActionsNewestToLast");
    request.put("requester", searchParameters.requester);
    request.put("admin", searchParameters.admin);
    request.put("actionName", searchParameters.actionName);
    request.put("calStart",
                searchParameters.calStart == null ? null :
                    searchParameters.calStart.getTimeInMillis()
    );
    request.put("calEnd",
                searchParameters.calEnd == null ? null :
                    searchParameters.calEnd.getTimeInMillis()
    );
    request.put("fromIP", searchParameters.fromIP);
    request.put("outcome", searchParameters.outcome);
    request.put("maxResultSize", searchParameters.maxResultSize);
    request.put("showAuths", searchParameters.showAuths);
    request.put("zxlink", Boolean.TRUE);
    String[] serverList = mConfigAccessor.getServerList();
    if (context != null) {
      context.setAttr("totServers", serverList.length);
    }
    // Same per-host merge as sendRequests: the current server is skipped without a serversDone
    // increment, and any failure marks the host unreachable.
    for (String host : serverList) {
      ZELinkStream stream = null;
      try {
        if (mConfigAccessor.getCurrentServer().equals(host)) {
          continue;
        }
        multiserver = true;
        stream = mClientHelper.sendRequestTo(request, host);
        JSONObject requestResponse = stream.getJSON().getJSONObject("result");
        JSONArray actionJSONArray = requestResponse.getJSONArray("actions");
        List<ZxAdminAction> serverActions =
            (new AdminActionListDecoder(actionJSONArray)).decode();
        result.adminActionList.addAll(serverActions);
        result.logsRead += requestResponse.getInt("logsRead");
        result.filesRead += requestResponse.getInt("filesRead");
        result.allLogsRead = result.allLogsRead && requestResponse.getBoolean("allLogsRead");
        if (serverActions.isEmpty()) {
          result.emptyServers.add(host);
        }
        if (context != null) {
          context.setAttr("numLogs", result.adminActionList.size());
          context.setAttr("logsRead", result.logsRead);
          context.setAttr("filesRead", result.filesRead);
        }
      }
      catch (Exception ex) {
        result.unreachableServers.add(host);
      }
      finally {
        if (stream != null) {
          stream.close();
        }
      }
      if (context != null) {
        context.inc("serversDone");
      }
    }
    if (multiserver) {
      Collections.sort(result.adminActionList, new Comparator<ZxAdminAction>()
      {
        @Override
        public int compare(ZxAdminAction action, ZxAdminAction action2)
        {
          // Arguments are swapped relative to sendRequests, so the merged list runs newest first.
          return Long.compare(action2.mTimeStamp, action.mTimeStamp);
        }
      }
      );
      // With maxResultSize 50 and 130 merged actions, this keeps the 51 newest. subList returns a
      // view backed by the merged list. With Integer.MAX_VALUE the size test is never true, so the
      // + 1 cannot overflow.
      if (result.adminActionList.size() > searchParameters.maxResultSize) {
        result.adminActionList =
            result.adminActionList.subList(0, searchParameters.maxResultSize + 1);
      }
    }
    return result;
  }

  /**
   * Same scan as filterActionsLocal, except that reaching maxResultSize matches does not stop it;
   * only the record limit ends it early. Matches go into a bounded deque, newest first.
   */
  public FilterLogResult filterActionsNewestToLastLocal(
      ZELegacyOperationContext context,
      ZxLogSearchParameters searchParameters
  ) throws IOException
  {
    int maxLogs = mServerConfig.getMaxAdminLogLinesReadable(mProvisioning.getLocalServer());
    if (searchParameters.calStart == null) {
      searchParameters.calStart = getFirstAvailableLogMonth();
    }
    if (searchParameters.calEnd == null) {
      searchParameters.calEnd = getLastAvailableLogMonth();
    }
    if (searchParameters.calStart == null || searchParameters.calEnd == null) {
      return new FilterLogResult();
    }
    long start = searchParameters.calStart.getTimeInMillis();
    long end = searchParameters.calEnd.getTimeInMillis();
    LinkedList<ZxAdminAction> filteredQueue = new LinkedList<>();
    FileInputStream fis = null;
    DataInputStream dis = null;
    Date[] monthArray = getMonths(searchParameters.calStart, searchParameters.calEnd);
    int logsRead = 0;
    int filesRead = 0;
    for (Date month : monthArray) {
      File[] logFiles = getLogFilesOfMonth(month);
      for (File file : logFiles) {
        try {
          fis = new FileInputStream(file);
          dis = new DataInputStream(fis);
          while (true) {
            String jsonAction;
            try {
              jsonAction = dis.readUTF();
              ++logsRead;
              if (context != null) {
                context.inc("logsRead");
              }
            }
            catch (EOFException e) {
              ++filesRead;
              if (context != null) {
                context.inc("filesRead");
              }
              break;
            }
            // A record that cannot be parsed or has no action name is logged and skipped.
            ZxAdminAction action;
            try {
              action = mJSONActionReader.readValue(jsonAction);
              if (action.mAction.equalsIgnoreCase("auth") && (!searchParameters.showAuths)) {
                continue;
              }
            }
            catch (Exception e) {
              ZELog.admin.warn(
                  "Skipping action while building report: " + jsonAction + ". File: " +
                      file.getAbsoluteFile()
              );
              continue;
            }
            if (paramsSatisfied(
                searchParameters.requester,
                action,
                searchParameters.admin,
                searchParameters.actionName,
                start,
                end,
                searchParameters.fromIP,
                searchParameters.outcome
            )) {
              // Each match is pushed to the front, and the back is dropped once the deque holds
              // more than maxResultSize + 1 entries. With maxResultSize 2 and matches A, B, C, D
              // in scan order, the deque ends as D, C, B. Since months and files are read in
              // ascending order, the latest matches read are the ones kept.
              filteredQueue.addFirst(action);
              if (filteredQueue.size() > searchParameters.maxResultSize + 1) {
                filteredQueue.removeLast();
              }
              else if (context != null) {
                context.inc("numLogs");
              }
            }

            // Same limit as the ascending scan: filesRead + 1 counts the partly read file, and
            // allLogsRead is false.
            if (logsRead > maxLogs) {
              return new FilterLogResult(filteredQueue, logsRead, filesRead + 1, false);
            }
          }
        }
        catch (Exception e) {
          ZELog.admin
              .warn("Skipping action while building report: cannot access to file " +
                  file.getAbsoluteFile() +
                  '\n' +
                  ZEUtils.exceptionToString(e)
              );
        }
        finally {
          ZEUtils.closeQuietly(dis, fis);
        }
      }
    }
    return new FilterLogResult(filteredQueue, logsRead, filesRead, true);
  }

  /**
   * An action passes only if it meets every filter that is not null. Admin, action name and client
   * address compare case-insensitively, and the timestamp must lie inside the range, both ends
   * included.
   */
  private boolean paramsSatisfied(
      String requester,
      ZxAdminAction adminAction,
      String admin,
      String actionName,
      long start,
      long end,
      String fromIP,
      String outcome
  )
  {
    if ((admin != null) &&
        ((adminAction.mAdmin == null) || (!adminAction.mAdmin.equalsIgnoreCase(admin)))) {
      return false;
    }
    if ((actionName != null) &&
        ((adminAction.mAction == null) || (!adminAction.mAction.equalsIgnoreCase(actionName)))) {
      return false;
    }
    // Both ends are inclusive; with the default end from getLastAvailableLogMonth, an action
    // stamped at the month's last millisecond is still kept.
    if ((adminAction.mTimeStamp < start) || (adminAction.mTimeStamp > end)) {
      return false;
    }
    if ((fromIP != null) &&
        ((adminAction.clientIP == null) || (!adminAction.clientIP.equalsIgnoreCase(fromIP)))) {
      return false;
    }
    // The outcome must equal mOutcome.toString() exactly, case included, unless the filter is
    // "all" in any case, which lets every outcome through.
    if ((outcome != null) && (!outcome.equals(adminAction.mOutcome.toString())) &&
        (!outcome.equalsIgnoreCase("all"))) {
      return false;
    }
    // requester and admin both compare against mAdmin, so when both are set and differ, no action
    // can pass.
    return (requester == null) ||
        ((adminAction.mAdmin != null) && (adminAction.mAdmin.equalsIgnoreCase(requester)));
  }

  /**
   * The month file name is the bare yyyy_MM string, so addAction keeps appending to one file per
   * month in the local admin log directory.
   */
  public File getCurrentLogFile()
  {
    return getLogFileOfMonth(new Date());
  }

  /**
   * A new instance per call because SimpleDateFormat keeps mutable state and the read paths run
   * without the addAction lock. It uses the JVM default time zone, so month boundaries follow that
   * zone.
   */
  private static SimpleDateFormat dateFormat()
  {
    return new SimpleDateFormat(mStrDateFormat);
  }

  /**
   * Lists the regular files whose names start with the month's base name and contain neither
   * ".report" nor ".qt", sorted by name. The plain month file and any name that extends it are
   * read in lexicographic order. A null listing, from a missing or unreadable directory, becomes
   * an empty array.
   */
  private File[] getLogFilesOfMonth(final Date month)
  {
    File dir = new File(mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()));
    final String baseFileName = dateFormat().format(month);
    File[] contents = dir.listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        File file = new File(dir, name);
        boolean isDir = file.isDirectory();
        boolean validName =
            (name.startsWith(baseFileName)) && (!name.contains(".report")) &&
                (!name.contains(".qt"));
        return (!isDir) && validName;
      }
    }
    );
    if (contents == null) {
      return new File[0];
    }
    Arrays.sort(contents, new Comparator<File>()
    {
      @Override
      public int compare(File file, File file2)
      {
        return file.getName().compareTo(file2.getName());
      }
    }
    );
    return contents;
  }

  private File getLogFileOfMonth(Date month)
  {
    File dir = new File(mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()));
    return new File(dir, dateFormat().format(month));
  }

  /**
   * Carries the exception text in the body; the caller has already flipped mLastWriteSuccessful,
   * so later failures stay silent.
   */
  private void sendFailureNotification(IOException e)
  {
    ZESimpleNotification notification = new ZESimpleNotification(
        NotificationGroup.ADMIN,
        "Admin Log Operation Failed, Logging Halted",
        "Couldn't log admin action. Future failures won't be notified.\n" +
            "A new notification will be sent when logging activity resumes.\n\n" +
            ZEUtils.exceptionToString(e),
        SeverityLevel.ERROR,
        "",
        new String[0]
    );
    mZeNotifier.notify(notification);
  }

  private void sendSuccessNotification()
  {
    ZESimpleNotification notification = new ZESimpleNotification(
        NotificationGroup.ADMIN,
        "Admin Logging resumed",
        "Admin activity logging has resumed.",
        SeverityLevel.INFORMATION,
        "",
        new String[0]
    );
    mZeNotifier.notify(notification);
  }

  /**
   * Returns one Date per calendar month the range touches: calStart's exact instant, then one
   * month later each step, then calEnd's instant when it falls in a different month. Only the
   * month matters, since each Date is turned into a yyyy_MM prefix. For a start on the 15th of
   * month 1 and an end on the 10th of month 3, the loop adds the 15th of months 1 and 2 and stops
   * at month 3; calEnd is then appended, giving three months. A range within one month yields only
   * calStart.
   */
  private Date[] getMonths(
      Calendar calStart,
      Calendar calEnd
  )
  {
    Calendar cursor = new GregorianCalendar();
    cursor.setTimeInMillis(calStart.getTimeInMillis());
    Date[] dateArray = new Date[0];
    do {
      Date date = new Date(cursor.getTimeInMillis());
      dateArray = ZEArrayUtils.addToArray(dateArray, date);
      cursor.add(Calendar.MONTH, 1);
    } while ((!DateUtils.sameMonth(cursor, calEnd)) && (cursor.before(calEnd)));
    if (!DateUtils.sameMonth(calStart, calEnd)) {
      Date date = new Date(calEnd.getTimeInMillis());
      dateArray = ZEArrayUtils.addToArray(dateArray, date);
    }
    return dateArray;
  }

  /**
   * DateFormat.parse(String) reads from the start of the text and ignores what follows, so entries
   * such as a month name with a suffix also count as that month. Entries that do not start with a
   * parseable month are skipped.
   */
  private Calendar getLastAvailableLogMonth()
  {
    File dir = new File(mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()));
    String[] logFiles = dir.list();
    if (logFiles == null || logFiles.length == 0) {
      return null;
    }
    Calendar ret = null;
    for (String fileName : logFiles) {
      try {
        Date date = dateFormat().parse(fileName);
        Calendar test = new GregorianCalendar();
        test.setTimeInMillis(date.getTime());
        if (ret == null || test.after(ret)) {
          ret = test;
        }
      }
      catch (ParseException e) {
        // Ignore since there may be non log files in the directory
      }
    }
    if (ret != null) {
      // Moves to the last millisecond of the latest month found; for a 30-day month that is the
      // 30th at 23:59:59.999, so the inclusive end check keeps every action of that month.
      ret.set(Calendar.DAY_OF_MONTH, ret.getActualMaximum(Calendar.DAY_OF_MONTH));
      ret.set(Calendar.HOUR_OF_DAY, 23);
      ret.set(Calendar.MINUTE, 59);
      ret.set(Calendar.SECOND, 59);
      ret.set(Calendar.MILLISECOND, 999);
    }
    return ret;
  }

  /**
   * Mirrors getLastAvailableLogMonth, keeping the earliest parsed month instead.
   */
  private Calendar getFirstAvailableLogMonth()
  {
    File dir = new File(mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()));
    String[] logFiles = dir.list();
    if (logFiles == null || logFiles.length == 0) {
      return null;
    }
    Calendar ret = null;
    for (String fileName : logFiles) {
      try {
        Date date = dateFormat().parse(fileName);
        Calendar test = new GregorianCalendar();
        test.setTimeInMillis(date.getTime());
        if (ret == null || test.before(ret)) {
          ret = test;
        }
      }
      catch (ParseException e) {
        // Ignore since there may be non log files in the directory
      }
    }
    if (ret != null) {
      // Parsing already yields the first day at midnight; these sets make the start bound explicit
      // as the first millisecond of the month.
      ret.set(Calendar.DAY_OF_MONTH, 1);
      ret.set(Calendar.HOUR_OF_DAY, 0);
      ret.set(Calendar.MINUTE, 0);
      ret.set(Calendar.SECOND, 0);
      ret.set(Calendar.MILLISECOND, 0);
    }
    return ret;
  }
}
