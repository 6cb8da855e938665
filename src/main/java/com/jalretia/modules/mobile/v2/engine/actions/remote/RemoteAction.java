/*
 * Runs one mobile-sync operation on the server that hosts another account. It sends a JSON request
 * over a link stream, then turns each packet that comes back into an event written to the client.
 * The request carries the action type, the parameters, both account ids and the window size
 * counter. Packets are read until one is flagged noMoreEvents, and a
 * SyncRemoteWindowSizeCounterEvent also updates the counter this object holds. Any failure closes
 * the stream, counts a failed action and is rethrown as an error naming the remote mail host. Once
 * obtained, the stream is pushed back to the provider on every exit.
 */
package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;
import com.jalretia.modules.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;

import java.io.IOException;

import org.openzal.zal.Account;

public class RemoteAction implements Action {
  private final ZxLinkStreamProvider mZxLinkStreamProvider;
  private final Container            mParameters;
  private final RemoteActionType     mRemoteActionType;
  private final Context              mContext;
  private final Account              mRemoteAccount;
  private final Metrics              mMetrics;
  /**
   * Not final and possibly shared with the caller through the second constructor; packets from the
   * remote side can overwrite its value during execute.
   */
  private WindowSizeCounter   mWindowSizeCounter;
  private RemoteEventDecoder mRemoteEventDecoder;

  public RemoteAction(
      ZxLinkStreamProvider zxLinkStreamProvider,
      Container parameters,
      RemoteActionType remoteActionType,
      Context context,
      Account remoteAccount,
      RemoteEventDecoder remoteEventDecoder,
      Metrics metrics
  ) {
    // Without a caller-supplied counter, the request starts from a counter of 0.
    this(
        zxLinkStreamProvider,
        parameters,
        remoteActionType,
        context,
        remoteAccount,
        remoteEventDecoder,
        metrics,
        new WindowSizeCounter(0)
    );
  }

  public RemoteAction(
      ZxLinkStreamProvider zxLinkStreamProvider,
      Container parameters,
      RemoteActionType remoteActionType,
      Context context,
      Account remoteAccount,
      RemoteEventDecoder remoteEventDecoder,
      Metrics metrics,
      WindowSizeCounter windowSizeCounter
  ) {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mParameters = parameters;
    mRemoteActionType = remoteActionType;
    mContext = context;
    mRemoteAccount = remoteAccount;
    mRemoteEventDecoder = remoteEventDecoder;
    mMetrics = metrics;
    mWindowSizeCounter = windowSizeCounter;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    // Both account ids are sent: the remote owner's id and the id of the account making the
    // request.
    RemoteActionRequest remoteActionRequest = new RemoteActionRequest(
        mParameters,
        mRemoteActionType,
        mContext,
        mRemoteAccount.getId(),
        mContext.getAccount().getId(),
        mWindowSizeCounter
    );

    JSONObject request = new JSONObject();
    request.put("zxlink", "true");
    request.put("module", "ZxMobile");
    request.put("action", "remoteAction");
    request.put("remoteActionRequest", remoteActionRequest.serialize());

    // Counted before connecting, so a failed attempt increments both this counter and the failed
    // counter.
    mMetrics.getRemoteActionsCounter().increment();

    // Obtained outside the try, so a failure here is neither counted as failed nor wrapped, and no
    // stream is pushed back.
    ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(mRemoteAccount.getMailHost());
    try {
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      // The loop ends only by the noMoreEvents return or by an exception.
      for (; ; ) {
        boolean res = stream.readPacket();
        // A false read means the stream ended before noMoreEvents. The IOException is caught
        // below, which closes the stream again and wraps the error.
        if (!res) {
          stream.close();
          throw new IOException();
        }
        // The flag is read from the current packet's JSON header and counts as false when missing.
        if (stream.getJSON().optBoolean("noMoreEvents", false)) {
          return;
        }

        Event event = mRemoteEventDecoder.decode(stream);

        // The counter is updated before the event is encoded, so the new value is in place even if
        // encoding then fails.
        if (event instanceof SyncRemoteWindowSizeCounterEvent) {
          mWindowSizeCounter.set(((SyncRemoteWindowSizeCounterEvent) event).getWindowSizeCounter());
        }

        event.encode(writer, encoder);
      }
    } catch (Exception ex) {
      stream.close();
      mMetrics.getFailedRemoteActionsCounter().increment();
      ZxError zxError = new UnableToConnectToServerError(mRemoteAccount.getMailHost());
      zxError.initCause(ex);
      throw zxError;
    } finally {
      // Also runs after the normal return and after the stream was closed, so the provider gets
      // the stream back in all three cases.
      mZxLinkStreamProvider.pushStream(stream, mRemoteAccount.getMailHost());
    }
  }

  @Override
  public String toString() {
    return "RemoteAction { " + mRemoteActionType.toString() + " }";
  }
}
