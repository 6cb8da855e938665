/*
 * Serves admin activity log queries, either returning the matching entries directly or arranging
 * for them to be delivered as a notification. handle reads the filter parameters into instance
 * fields, checks authentication and converts the optional date bounds. It then dispatches to one
 * of two methods that read those fields, so those methods depend on handle running first in the
 * same request. Browse mode filters the log through ZxAdminActivityLogger and turns each action
 * into JSON. Notification mode queues a ZxSendLogNotificationOperation when the requester's
 * mailbox is on this server, and otherwise forwards the same filters to the requester's mail host
 * over a link request.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ModuleNotRunning;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.FilterLogResult;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxLogSearchParameters;
import com.jalretia.modules.admin.operations.ZxSendLogNotificationOperation;
import com.jalretia.modules.admin.services.AdminModuleSwitches;
import com.jalretia.utils.DateUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoShowAdminActivityHandler extends ZEPAPIHandler {
    private final MailboxManager mMailboxManager;
    private final Provisioning mProvisioning;
    private final ZEClientHelper mClientHelper;
    /**
     * These fields hold the filters of the request being handled; handle overwrites all of them,
     * including start and end, on each call.
     */
    private String admin;
    private String actionName;
    private String clientIP;
    private boolean showAuths;
    private boolean timeOrderDescending;
    private Integer maxResultSize;
    private boolean briefcase;
    private boolean attachment;
    private String additionalNotifications;
    private Account delAdminAccount;
    private String success;
    private Calendar start;
    private Calendar end;
    private ZEPAPIContext context;
    private final ZxAdminActivityLogger mAdminActivityLogger;
    private final AdminModuleSwitches mModuleSwitches;
    private final OperationManager mOperationManager;
    private final ConfigAccessor mConfigAccessor;

    @Inject
    public DoShowAdminActivityHandler(MailboxManager mailboxManager, Provisioning provisioning, ZxAdminActivityLogger adminActivityLogger, AdminModuleSwitches moduleSwitches, OperationManager operationManager, ConfigAccessor configAccessor, ZEClientHelper clientHelper) {
        this.mMailboxManager = mailboxManager;
        this.mProvisioning = provisioning;
        this.mAdminActivityLogger = adminActivityLogger;
        this.mModuleSwitches = moduleSwitches;
        this.mOperationManager = operationManager;
        this.mConfigAccessor = configAccessor;
        this.mClientHelper = clientHelper;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        this.context = context;
        this.admin = context.getParameter("admin", (String)null);
        this.actionName = context.getParameter("actionName", (String)null);
        String startStr = context.getParameter("dateStart", (String)null);
        String endStr = context.getParameter("dateEnd", (String)null);
        this.clientIP = context.getParameter("clientIP", (String)null);
        this.success = context.getParameter("outcome", "all");
        this.showAuths = context.getBoolean("showAuths", false);
        this.timeOrderDescending = context.getBoolean("timeOrderDescending", false);
        // At most 1000 results are requested when the caller gives no maxResultSize.
        this.maxResultSize = context.getInteger("maxResultSize", 1000);
        boolean notificationMode = context.getBoolean("notificationMode", false);
        this.briefcase = context.getBoolean("briefcase", true);
        this.attachment = context.getBoolean("attachment", true);
        // The default is an empty string. In notification mode it is split on a comma plus any
        // following spaces with limit -1, so "a@x, b@y" gives two entries and "" gives one empty
        // entry.
        this.additionalNotifications = context.getParameter("additionalNotifications", "");
        this.delAdminAccount = context.getAuthAccount();
        // The check ignores case, so "System" or "SYSTEM" also become "zimbra"; a null admin
        // filter is left as null.
        if (this.admin != null && this.admin.equalsIgnoreCase("system")) {
            this.admin = "zimbra";
        }

        // Parameters are read before this check, but nothing runs on them until authentication
        // succeeds.
        if (this.delAdminAccount == null) {
            return this.encodeError(new AuthenticationError());
        } else {
            // The bounds are cleared because the fields keep the previous request's values when a
            // bound is absent now.
            this.start = null;
            this.end = null;
            if (endStr != null) {
                // The bound is epoch milliseconds in base 10. Text that is not a number throws
                // NumberFormatException, which is not caught here.
                long endTimestamp = Long.parseLong(endStr, 10);
                this.end = new GregorianCalendar();
                this.end.setTimeInMillis(endTimestamp);
            }

            if (startStr != null) {
                long startTimestamp = Long.parseLong(startStr, 10);
                this.start = new GregorianCalendar();
                this.start.setTimeInMillis(startTimestamp);
            }

            return notificationMode ? this.handleNotificationMode() : this.handleBrowseMode();
        }
    }

    private ZEPAPIResponse handleNotificationMode() throws ZxError {
        // A switched-off module makes the request fail by throwing, instead of returning an
        // encoded error response.
        if (!this.mModuleSwitches.getModuleSwitch().isOn()) {
            throw new ModuleNotRunning("ZxAdmin");
        } else {
            ZEPAPIResponse resp = new ZEPAPIResponse();

            try {
                // The operation must run where the requester's mailbox lives, so other servers get
                // the request forwarded instead.
                if (this.mProvisioning.onLocalServer(this.delAdminAccount)) {
                    ZxSendLogNotificationOperation op = new ZxSendLogNotificationOperation(this.mMailboxManager, this.context.getOrigin(), this.delAdminAccount, this.admin, this.actionName, this.start, this.end, this.clientIP, this.success, this.maxResultSize, this.showAuths, this.timeOrderDescending, this.briefcase, this.attachment, this.additionalNotifications.split(",[ ]*", -1), this.mProvisioning, this.mAdminActivityLogger, this.mConfigAccessor);
                    // The legacy operation is wrapped so the OperationManager can queue it. The
                    // caller gets its UUID and this server's name so it can follow the operation.
                    Operation operation = new LegacyOperationProxy(op);
                    this.mOperationManager.queueOperation(operation);
                    JSONObject response = new JSONObject();
                    response.put("operationId", op.getUUId().toString());
                    response.put("server", ZEConfig.getCurrentServer());
                    resp.json().put("response", response);
                    resp.setOk();
                    return resp;
                } else {
                    // The forwarded request repeats every filter. clientIP is sent under the key
                    // fromIP, the requester is sent by account id, and an absent date bound is
                    // sent as null.
                    String destinationHost = this.delAdminAccount.getMailHost();
                    JSONObject request = new JSONObject();
                    request.put("module", "ZxAdmin");
                    request.put("zxlink", true);
                    request.put("action", "notifyLogs");
                    request.put("origin", this.context.getOrigin());
                    request.put("requester", this.delAdminAccount.getId());
                    request.put("admin", this.admin);
                    request.put("actionName", this.actionName);
                    request.put("calStart", this.start != null ? this.start.getTimeInMillis() : null);
                    request.put("calEnd", this.end != null ? this.end.getTimeInMillis() : null);
                    request.put("fromIP", this.clientIP);
                    request.put("outcome", this.success);
                    request.put("maxResultSize", this.maxResultSize);
                    request.put("showAuths", this.showAuths);
                    request.put("timeOrderDescending", this.timeOrderDescending);
                    request.put("briefcase", this.briefcase);
                    request.put("attachment", this.attachment);
                    request.put("additionalNotifications", this.additionalNotifications);

                    ZELinkStream stream = null;
                    try {
                        // The remote server's ok flag and response object are copied into this
                        // response without being checked. Any failure while sending or parsing is
                        // encoded as an exception response.
                        stream = this.mClientHelper.sendRequestTo(request, destinationHost);
                        Boolean result = stream.getJSON().getBoolean("ok");
                        JSONObject response = stream.getJSON().getJSONObject("response");
                        resp.json().put("ok", result);
                        resp.json().put("response", response);
                    } catch (Exception ex) {
                        // The finally block still closes the stream when this return is taken.
                        return this.encodeException(resp, ex);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }

                    }

                    return resp;
                }
            } catch (ZimbraException e) {
                // ZimbraException raised by the local-server check, the mail host lookup or the
                // local operation setup ends up here.
                return this.encodeException(resp, e);
            }
        }
    }

    private ZEPAPIResponse handleBrowseMode() {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        ZxAdminActivityLogger logger = this.mAdminActivityLogger;
        JSONArray mainArray = new JSONArray();
        List<String> unreachableServers = new ArrayList();
        // The first argument is the requester's name only when the account is not flagged as an
        // admin account; for admin accounts it is null.
        ZxLogSearchParameters sp = new ZxLogSearchParameters(!this.delAdminAccount.isIsAdminAccount() ? this.delAdminAccount.getName() : null, this.admin, this.actionName, this.start, this.end, this.clientIP, this.success, this.maxResultSize, this.showAuths);

        FilterLogResult result;
        try {
            // The only difference between the two logger calls is the order of the returned
            // actions.
            if (this.timeOrderDescending) {
                result = logger.filterActionsNewestToLast(null, sp);
            } else {
                result = logger.filterActions(null, sp);
            }

            // An IOException from the logger ends the request with an encoded error, so no partial
            // list is returned.
            unreachableServers.addAll(result.unreachableServers);
        } catch (IOException e) {
            return this.encodeException(resp, e);
        }

        Iterator actionIterator = result.adminActionList.iterator();

        while(actionIterator.hasNext()) {
            ZxAdminAction action = (ZxAdminAction)actionIterator.next();
            this.addActionToJsonArray(mainArray, action);
        }

        // Servers that could not be read are listed alongside the actions, and allLogsRead tells
        // the caller whether the logs were read completely.
        resp.json().put("response", (new JSONObject()).put("adminActions", mainArray).put("unreachableServers", new JSONArray(unreachableServers)).put("allLogsRead", result.allLogsRead));
        resp.setOk();
        return resp;
    }

    private void addActionToJsonArray(JSONArray mainArray, ZxAdminAction action) {
        JSONObject jsonAction = new JSONObject();
        DateFormat df = DateUtils.createDateFormat();
        jsonAction.put("admin", action.mAdmin);
        jsonAction.put("action", action.mAction);
        // The stored timestamp is epoch milliseconds and is formatted with the DateUtils format.
        jsonAction.put("time", df.format(new Date(action.mTimeStamp)));
        jsonAction.put("clientIP", action.clientIP);
        jsonAction.put("success", action.mOutcome);
        // The info key is left out entirely for actions without details, rather than sent as an
        // empty object.
        if (action.mActionInfo != null && !action.mActionInfo.isEmpty()) {
            jsonAction.put("info", new JSONObject(action.mActionInfo));
        }

        mainArray.put(jsonAction);
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context) {
        // Delegated admins are accepted here; in browse mode their results are narrowed through
        // the first argument of ZxLogSearchParameters.
        return true;
    }
}
