/*
 * Turns Drive node events into client notifications while it is started: start() registers it with
 * the observer manager and stop() removes it. For each event, it first sets the response type on
 * the shared container and strips fields according to the event type. Then each target gets its
 * own deep copy, which may be changed further for that target and is sent through the session
 * manager. Targets that are not servers have node ids rewritten into owner-qualified strings and,
 * for link responses, the password decoded. A failure for one target is logged and the remaining
 * targets still get the notification.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUserType;
import com.jalretia.modules.drive.operations.DriveNodeBaseDetailsOperation;
import com.jalretia.utils.DeepCopy;

import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;

@Singleton
public class DriveUserNotifier implements DriveObserver, Service {
  private final DriveSessionManager mDriveSessionManager;
  private final DriveObserverManager mDriveObserverManager;
  private final DriveNodeBaseDetailsOperation mDriveNodeBaseDetailsOperation;

  @Inject
  public DriveUserNotifier(DriveSessionManager driveSessionManager, DriveObserverManager driveObserverManager,
      DriveNodeBaseDetailsOperation driveNodeBaseDetailsOperation) {
    this.mDriveSessionManager = driveSessionManager;
    this.mDriveObserverManager = driveObserverManager;
    this.mDriveNodeBaseDetailsOperation = driveNodeBaseDetailsOperation;
  }

  @Override
  public void onNodeEvent(Optional<DriveNodeId> nodeId,
      Iterator<DriveShareTarget> userIterator,
      Container container,
      DriveEventType type,
      Optional<DriveRequestId> requestId) {
    // Set only for link responses that carry a password, and used later for each target.
    boolean decodePassword = false;
    switch (type) {
      case Share:
        container.putString("type", "SharedWithResponse");
        container.remove("parentNodeId");

        break;
      case Mark_For_Deletion:
        container.putString("type", "NodeBaseDetailsResponse");

        break;
      case Delete_Info:
      case Delete:
        container.putString("type", "NodeBaseDetailsResponse");
        container.putBoolean("deletedPermanently", true);

        break;
      case Preview_Ready:
        container.putString("type", "PreviewReadyResponse");

        break;
      case Update:
      case Info:
      case NewContent:
        // For content-style events the container's existing type decides what to strip.
        // NodeDetailsResponse keeps creation date, creator and level, while
        // NodeBaseDetailsResponse loses them too.
        switch (container.optString("type", "")) {
          case "":
            container.putString("type", "NodeBaseDetailsResponse");
            // fall through: an untyped container is trimmed like a base details response
          case "NodeBaseDetailsResponse":
            container.remove("indexStatus");
            container.remove("volumeId");
            container.remove("compressed");
            container.remove("isAutosave");
            container.remove("version");
            container.remove("creationDate");
            container.remove("creatorId");
            container.remove("level");

            break;
          case "NodeDetailsResponse":
            container.remove("indexStatus");
            container.remove("volumeId");
            container.remove("compressed");
            container.remove("isAutosave");
            container.remove("version");

            break;
          case "GetLinkResponse":
          case "UpsertLinkResponse":
            // the stored password is base64 encoded; only non-server targets get it decoded
            decodePassword = container.has("password");
            container.remove("version");
            break;

        }

        break;
      case Feedback:
        container.putString("type", "FeedbackResponse");

        break;
    }

    while (userIterator.hasNext()) {
      try {
        DriveShareTarget user = userIterator.next();
        // Each target works on its own copy so that parent removal, id rewriting and password
        // decoding for one target do not leak into the next.
        Container clone = DeepCopy.cloneContainer(container);
        clone = mDriveNodeBaseDetailsOperation.removeParentIdIfInaccessible(user, clone);
        // Server targets receive the container as stored, with raw node ids and the encoded
        // password.
        if (user.getType() != DriveUserType.Server) {
          if (decodePassword) {
            clone.putString("password", new String(Base64.decodeBase64(clone.getString("password"))));
          }
          if (clone.has("roots")) {
            // Each root's nodeId becomes the string built from its ownerId and nodeId.
            for (Container rootContainer : clone.getListContainer("roots")) {
              rootContainer.putString("nodeId",
                  DriveNodeId.buildString(rootContainer.getString("ownerId"), rootContainer.getString("nodeId")));
            }
          }
          // Ids are qualified only when ownerId is present. Both nodeId and parentNodeId are built
          // from ownerId before it may be removed below.
          if (clone.has("ownerId")) {
            if (clone.has("nodeId")) {
              clone.putString("nodeId", DriveNodeId.buildString(clone.getString("ownerId"), clone.getString("nodeId")));
            }
            if (clone.has("parentNodeId")) {
              clone.putString("parentNodeId",
                  DriveNodeId.buildString(clone.getString("ownerId"), clone.getString("parentNodeId")));
            }
            if (clone.has("ownerId")) {
              // For permanently deleted nodes, ownerId is dropped once the composite ids are
              // built, since those ids already carry the owner.
              if (clone.optBoolean("deletedPermanently", false)) {
                clone.remove("ownerId");
              }
            }
          }
        }

        // Dispatch goes through the share-target overload, so the target's own type picks the
        // channel or ZxLink path.
        mDriveSessionManager.send(user, clone, requestId);
      } catch (Exception e) {
        ZELog.drive.warn(ZEUtils.exceptionToString(e));
      }
    }

  }

  @Override public void start() throws ServiceStartException {
    mDriveObserverManager.registerObserver(this);
  }

  @Override public void stop() {
    mDriveObserverManager.unregisterObserver(this);
  }
}
