/*
 * Routes each mobile ZxLink request to one handler, picked by the request's "action" string. Each
 * handler is injected once through the constructor and kept in a final field. execZxLink tests the
 * branches in a fixed order, mixing literal action names with the handlers' own match() checks,
 * and the first branch that accepts the action runs. Any exception from the chosen handler is
 * written to the mobile log and then rethrown to the caller.
 */
package com.jalretia.modules.mobile;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.mechanism.as.engine.RemoteAuthenticationHelper;
import com.jalretia.modules.mobile.v2.engine.actions.remote.FetchEmail;
import com.jalretia.modules.mobile.v2.engine.actions.remote.GetAllLocalDevicesHandler;
import com.jalretia.modules.mobile.v2.engine.actions.remote.GetFreeBusyHandler;
import com.jalretia.modules.mobile.v2.engine.actions.remote.RemoteActionParser;
import com.jalretia.modules.mobile.v2.engine.assembler.RemoteChangesProbeHandler;
import com.jalretia.modules.mobile.v2.engine.calendar.RemoteModifyPartStat;
import com.jalretia.modules.mobile.v2.engine.notifier.RegisterChangesTrackerHandler;
import com.jalretia.modules.mobile.v2.engine.notifier.ReportRemoteChangesHandler;
import com.jalretia.modules.mobile.v2.engine.utils.RemoteFolderHierarchyHelper;

import org.openzal.zal.Provisioning;

public class ZxLinkMobileHandlerImpl implements ZELinkAPI
{
  /**
   * Injected action handlers, each used by exactly one dispatch branch; mProvisioning is the only
   * field that is not a handler and is passed along to the part-stat handler.
   */
  private final RemoteAuthenticationHelper            mRemoteAuthenticationHelper;
  private final RemoteFolderHierarchyHelper           mRemoteFolderHierarchyHelper;
  private final RemoteActionParser                    mRemoteActionParser;
  private final RemoteChangesProbeHandler             mRemoteChangesProbeHandler;
  private final RemoteModifyPartStat                  mRemoteModifyPartStat;
  private final FetchEmail                            mFetchEmail;
  private final RegisterChangesTrackerHandler         mRegisterChangesTrackerHandler;
  private final ReportRemoteChangesHandler            mReportRemoteChangesHandler;
  private final Provisioning                          mProvisioning;
  private final GetFreeBusyHandler                    mFreeBusyHandler;
  private final GetAllLocalDevicesHandler             mGetAllLocalDevicesHandler;

  /**
   * The parameter order differs from the field order, but each argument is stored in its matching
   * field, so the order has no effect.
   */
  @Inject
  public ZxLinkMobileHandlerImpl(RemoteAuthenticationHelper remoteAuthenticationHelper,
                                 RemoteFolderHierarchyHelper remoteFolderHierarchyHelper,
                                 GetAllLocalDevicesHandler getAllLocalDevicesHandler,
                                 RemoteActionParser remoteActionParser,
                                 RegisterChangesTrackerHandler registerChangesTrackerHandler,
                                 ReportRemoteChangesHandler reportRemoteChangesHandler,
                                 RemoteChangesProbeHandler remoteChangesProbeHandler,
                                 RemoteModifyPartStat remoteModifyPartStat,
                                 FetchEmail fetchEmail,
                                 Provisioning provisioning,
                                 GetFreeBusyHandler freeBusyHandler)
  {
    mRemoteAuthenticationHelper = remoteAuthenticationHelper;
    mRemoteFolderHierarchyHelper = remoteFolderHierarchyHelper;
    mGetAllLocalDevicesHandler = getAllLocalDevicesHandler;
    mRemoteActionParser = remoteActionParser;
    mRemoteChangesProbeHandler = remoteChangesProbeHandler;
    mRemoteModifyPartStat = remoteModifyPartStat;
    mFetchEmail = fetchEmail;
    mRegisterChangesTrackerHandler = registerChangesTrackerHandler;
    mReportRemoteChangesHandler = reportRemoteChangesHandler;
    mProvisioning = provisioning;
    mFreeBusyHandler = freeBusyHandler;
  }

  @Override
  public String getModuleName()
  {
    return "ZxMobile";
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception
  {
    String action = request.getString("action");

    try
    {
      // Branches are tested top to bottom and only the first hit runs, so a handler whose match()
      // accepts a name that a later branch also tests would take that action; adding a branch
      // therefore needs a check against the earlier match() calls.
      if(action.equals("remoteAction"))
      {
        // This handler receives only the stream, not the parsed request object.
        mRemoteActionParser.handleRemoteAction(stream);
      } else if(action.equals(RemoteModifyPartStat.name()))
      {
        mRemoteModifyPartStat.exec(stream, request, mProvisioning);
      } else if(mRemoteAuthenticationHelper.match(action))
      {
        mRemoteAuthenticationHelper.exec(stream, request);
      } else if(mRemoteFolderHierarchyHelper.match(action))
      {
        mRemoteFolderHierarchyHelper.exec(stream, request);
      } else if(action.equals("remoteChangeProbe"))
      {
        mRemoteChangesProbeHandler.handleRequest(stream);
      } else if(action.equals("fetchEmail"))
      {
        mFetchEmail.handleRequest(stream);
      } else if(mRegisterChangesTrackerHandler.match(action))
      {
        mRegisterChangesTrackerHandler.exec(stream, request);
      } else if(mReportRemoteChangesHandler.match(action))
      {
        mReportRemoteChangesHandler.exec(stream, request);
      } else if(action.equals("getAllLocalDevices"))
      {
        mGetAllLocalDevicesHandler.exec(stream, request);
      } else if(mFreeBusyHandler.match(action))
      {
        mFreeBusyHandler.exec(stream, request);
      }
    } catch(Exception ex)
    {
      // The exception is logged before being rethrown so the mobile log keeps a record even if the
      // caller handles it; the logged text does not include the action name.
      ZELog.mobile.warn(ZEUtils.exceptionToString(ex));
      throw ex;
    }
  }
}
