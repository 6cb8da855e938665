/*
 * Fills in the previous month's report on this server by copying it from another server in the
 * cluster. start hands a single task to the activity manager that calls doUpdateLastLocalReport.
 * That method returns early for a single-server setup or when the report file already exists.
 * Otherwise updateLocalReport asks each other host in turn for the report and writes the first one
 * it receives to the local report path.
 */
package com.jalretia.modules.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.admin.report.AdminReportFactory;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

@Singleton
public class UpdateLastLocalReport implements Service
{
    private final ActivityManager mActivityManager;
    private final ConfigAccessor mConfigAccessor;
    private final ZEClientHelper mClientHelper;
    private final AdminReportFactory mAdminReportFactory;
    private final FSProvider mFsProvider;

    @Inject
    public UpdateLastLocalReport(
            ActivityManager activityManager,
            ConfigAccessor configAccessor,
            ZEClientHelper clientHelper,
            AdminReportFactory adminReportFactory,
            FSProvider fsProvider)
    {
        mActivityManager = activityManager;
        mConfigAccessor = configAccessor;
        mClientHelper = clientHelper;
        mAdminReportFactory = adminReportFactory;
        mFsProvider = fsProvider;
    }

    @Override
    public void start() throws ServiceStartException
    {
        mActivityManager.addActivity(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the activity manager rather than inside start, so the network
                        // fetches do not block startup.
                        doUpdateLastLocalReport();
                    }
                }
        );
    }

    @Override
    public void stop()
    {
        // empty
    }

    @VisibleForTesting
    public void doUpdateLastLocalReport()
    {
        // Fixes the month whose report path is checked and written; the request sent to other
        // servers computes its month again in buildRequest.
        Date previousMonth = DateUtils.previousMonth(new Date());
        String[] serverList = mConfigAccessor.getServerList();
        File lastReport = mFsProvider.getFile(new AbsolutePath(mAdminReportFactory.getReportPath(previousMonth)));
        try {
            // With zero or one server there is no other host to copy from. If the check itself
            // throws a VfsError, the error is logged and the code goes on to fetch the report
            // anyway.
            if (serverList.length <= 1 || lastReport.exists().syncAndGet()) {
                return;
            }
        } catch (VfsError vfsError) {
            ZELog.admin.warn(ZEUtils.exceptionToString(vfsError));
        }
        updateLocalReport(lastReport, serverList);
    }

    private JSONObject buildRequest()
    {
        JSONObject request = new JSONObject();

        request.put("module", "ZxAdmin");
        request.put("action", "getReport");
        // The month is sent as epoch milliseconds of the previous-month date.
        request.put("month", DateUtils.previousMonth(new Date()).getTime());
        request.put("zxlink", true);

        return request;
    }

    private void updateLocalReport(File reportFile, String[] serverList)
    {
        JSONObject request = buildRequest();

        for (String host : serverList)
        {
            // The local server is skipped because it is the one missing the report.
            if (host.equals(mConfigAccessor.getCurrentServer()))
                continue;

            ZELinkStream stream = null;
            try
            {
                stream = mClientHelper.openStreamTo(host);
                stream.writeHeader(request);
                stream.writeEndOfPacket();
                stream.readPacket();
                JSONObject info = stream.getJSON();
                // A missing "ok" field counts as false, so that host is skipped and the next one
                // is tried.
                if (!info.optBoolean("ok", false))
                {
                    ZELog.admin.warn("Unable to fetch last report from server " + host);
                    continue;
                }
                byte[] content = null;
                ZELinkStream.ZEProtocolDataStream data = null;
                // Reads every data stream and keeps only the last non-null content; with no
                // streams at all, content stays null and the host is skipped.
                while ((data = stream.nextDataStream()) != null)
                {
                    content = data.getContent();
                }
                if (content == null)
                {
                    ZELog.admin.warn("Unable to fetch last report from server " + host);
                    continue;
                }
                // Writes the received bytes to the same file whose existence was checked earlier.
                OutputStream outputStream = reportFile.openOutputStreamWrapper();
                try {
					outputStream.write(content);
					outputStream.close();
                } finally {
                	outputStream.close();
                }
                ZELog.admin.info("Last report updated from " + host);
                // Stops at the first host that supplies the report; the finally block still closes
                // the stream.
                return;
            }
            catch (ZxError zxError)
            {
                ZELog.admin.warn("Unable to fetch last report from server " + host + ": " + zxError.getMessage());
            }
            catch (IOException e)
            {
                ZELog.admin.warn("Unable to write " + reportFile.getName() + ": " + ZEUtils.exceptionToString(e));
            }
            finally
            {
                if (stream != null)
                    stream.close();
            }
        }
        // Reached only when no host supplied the report, including when every host was skipped.
        ZELog.admin.warn("Unable to fetch last report.");
    }
}
