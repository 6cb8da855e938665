/*
 * Closing follows one path: the request is checked for version, the licensed feature and video
 * server state, then the body is decoded into a meeting id, and the cluster resolver names the
 * server holding that meeting. If that is another server, the request is resent there unchanged
 * and still full. The target then runs this same method again, passes the same checks and closes
 * the meeting locally. Membership and moderator rules are enforced inside the meetings handler,
 * and its exceptions are mapped to answers here.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.v3.api.dto.v17.GetMeetingRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.GetMeetingRequestDecoder;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotARoomMemberException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotModeratorException;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

/**
 * Closes a meeting room for all its participants. It exists from API 17, and like the other
 * meeting room APIs it needs the licensed feature and a connected video server.
 *
 * { "meeting_id":"..." }
 *
 * The server holding the meeting closes it; any other server forwards the request there.
 */
public class CloseMeetingApi implements Api
{
  private final ClusterResolver            mClusterResolver;
  private final GetMeetingRequestDecoder   mGetMeetingRequestDecoder;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;
  private final Provisioning               mProvisioning;
  private final RequestRouter              mRequestRouter;
  private final VideoServerPoolService     mVideoServerPoolService;
  private final LicenseManager             mLicenseManager;

  @Inject
  public CloseMeetingApi(
    ClusterResolver clusterResolver,
    GetMeetingRequestDecoder getMeetingRequestDecoder,
    MeetingsApplicationHandler meetingsApplicationHandler,
    Provisioning provisioning,
    RequestRouter requestRouter,
    VideoServerPoolService videoServerPoolService,
    LicenseManager licenseManager)
  {
    mClusterResolver = clusterResolver;
    mGetMeetingRequestDecoder = getMeetingRequestDecoder;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  public Answer execute(Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // This class never builds a partial request, since forwarding keeps the full flag; a partial
    // request that arrives is treated as unsupported rather than answered.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }
    // Requests at API 16 or below get UnknownApi.
    if (request.getApiVersion() < 17) {
      throw new UnknownApi(request.getApiName());
    }
    // The module's extra features map may lack this key; getOrDefault then yields false and the
    // request is refused. The cast expects a Boolean under that key.
    if (!(boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)) {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "meeting_rooms_features_not_supported",
        "Meeting rooms features are not supported"
      ).fillRequestAnswer(request);
    }
    // The three service checks run before the body is decoded, so a server lacking the feature or
    // a video server gives the service error even for a malformed body.
    if (!mVideoServerPoolService.hasInstancesConfigured()) {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_not_configured",
        "There are no video server instances configured"
      ).fillRequestAnswer(request);
    }
    // Configured instances are not enough; a live connection is also required.
    if (!mVideoServerPoolService.hasActiveConnection()) {
      return new com.jalretia.modules.chat.v3.server.exceptions.ServiceUnavailableException(
        "videoserver_unavailable",
        "Video server is unavailable"
      ).fillRequestAnswer(request);
    }

    // The body has the same shape as a get-meeting request, so that decoder is reused to read the
    // meeting id.
    final GetMeetingRequest closeMeetingRequest = mGetMeetingRequestDecoder.decode(request.getBody());
    final Optional<String> meetingServer = mClusterResolver.resolveMeeting(closeMeetingRequest.getId());
    // When no server is known for the meeting id, the answer is videoserver_not_found;
    // meeting_not_found is kept for the handler's own lookup below.
    if (!meetingServer.hasValue()) {
      return new NotFoundException(
        "videoserver_not_found",
        "Video server destination not found"
      ).fillRequestAnswer(request);
    }

    // Compared by server name; only the server whose name matches closes the meeting.
    if (!mProvisioning.getLocalServer().getName().equals(meetingServer.get())) {
      return mRequestRouter.processRequest(
        new Request(
          meetingServer.get(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          request.getApiName(),
          false,
          request.getBody()
        )
      ).from(request);
    }

    try {
      // Runs only on the meeting's server; the requester's id lets the handler enforce membership
      // and moderator rights.
      mMeetingsApplicationHandler.closeMeeting(request.getUserId(), closeMeetingRequest.getId());
    } catch (MeetingNotFoundException e) {
      return new NotFoundException("meeting_not_found", "Meeting was not found").fillRequestAnswer(request);
    } catch (UserIsNotARoomMemberException e) {
      return new ForbiddenException("user_is_not_a_member", "User is not a conversation member").fillRequestAnswer(request);
    } catch (UserIsNotModeratorException e) {
      // Being a member is not enough: a member who is not a moderator also gets a forbidden
      // answer, with its own error code.
      return new ForbiddenException("user_is_not_a_moderator", "User is not a moderator of the room").fillRequestAnswer(request);
    }
    // Success returns an empty body.
    return request.answer(200, new ContainerImpl());
  }
}
