/*
 * Fills in the hooks of the Analytic base class for the team backend and offers three senders.
 * Each sender turns its arguments into strings in a DataList and passes them to send. send tags
 * the event with its operation name as the first dimension and hands everything to the inherited
 * track.
 */
package com.jalretia.modules.chat.v3.analytics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.analytics.Analytic;
import com.jalretia.lib.analytics.DataList;
import com.jalretia.lib.analytics.DimensionList;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.core.ReportManager;
import com.jalretia.utils.PackageVendor;

import org.openzal.zal.Provisioning;

/**
 * Sends the team usage figures to the analytics endpoint: the API versions served, the video
 * servers registered and the duration of meetings. Each figure goes out as one event under its own
 * dimension; sending happens in the background.
 */
@Singleton
public class TeamMatomoTracker extends Analytic
{
  @Inject
  public TeamMatomoTracker(
    Provisioning provisioning,
    ActivityManager activityManager,
    ReportManager reportManager,
    PackageVendor packageVendor,
    UrlProvider urlProvider
  )
  {
    super(provisioning, activityManager, reportManager, packageVendor, urlProvider);
  }

  @Override
  protected String getIdSite()
  {
    return Team.Analytic.ID_SITE_VALUE_TEAM;
  }

  /**
   * Every event is typed as team backend, whatever origin and requester are passed.
   */
  @Override
  protected String getUserType(String origin, String requester)
  {
    return Team.Analytic.TEAM_BACKEND;
  }

  /**
   * The reported infrastructure is the first LDAP master for every operation, found by the
   * inherited retrieveFirstLdapMaster.
   */
  @Override
  protected String getInfrastructure(String operationName)
  {
    return retrieveFirstLdapMaster();
  }

  public void sendTeamApiVersions(int firstVersion, int lastVersion)
  {
    final DataList dataList = new DataList();
    dataList.add(Team.Analytic.API_VERSION_FIRST, String.valueOf(firstVersion));
    dataList.add(Team.Analytic.API_VERSION_LAST, String.valueOf(lastVersion));
    send(Team.Analytic.TEAM_API_VERSION, dataList);
  }

  public void sendRegisteredVideoServer(int videoServers)
  {
    final DataList dataList = new DataList();
    // Only whether any video server is registered is sent, not how many: 3 sends "true", 0 sends
    // "false".
    dataList.add(Team.Analytic.IS_VIDEO_SERVER_REGISTERED, String.valueOf(videoServers > 0));
    send(Team.Analytic.TEAM_VIDEO_SERVER, dataList);
  }

  public void sendMeetingTimestamp(boolean scheduled, long startedAt, long endedAt)
  {
    final DataList dataList = new DataList();
    dataList.add(Team.Analytic.IS_MEETING_SCHEDULED, String.valueOf(scheduled));
    dataList.add(Team.Analytic.MEETING_STARTING_TIMESTAMP, String.valueOf(startedAt));
    dataList.add(Team.Analytic.MEETING_ENDING_TIMESTAMP, String.valueOf(endedAt));
    // The duration is derived here, in the units of the two timestamps: 1000 and 4600 give 3600.
    dataList.add(Team.Analytic.MEETING_DURATION, String.valueOf(endedAt - startedAt));
    send(Team.Analytic.TEAM_MEETING_TIMESTAMP, dataList);
  }

  private void send(String operation, DataList dataList)
  {
    final DimensionList dimensionList = new DimensionList();
    // The operation name doubles as dimension 1, so events of different figures carry different
    // dimension values.
    dimensionList.addSingleton(Team.Analytic.DIMENSION_1, operation);
    track("", Team.Analytic.TEAM_BACKEND, operation, Team.Analytic.TEAM_BACKEND, dimensionList, dataList);
  }
}
