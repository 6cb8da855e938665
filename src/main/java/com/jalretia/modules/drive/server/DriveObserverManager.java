/*
 * Dispatches drive events to registered observers. The first fireEvent chooses recipients from the
 * event type, either share targets of the node or the requesting user, and hands them to the
 * list-based overload. Each observer gets its own clone of the data, and a failing observer is
 * logged without stopping delivery. Error events are built by generateErrorResponse and sent to a
 * single user.
 */
package com.jalretia.modules.drive.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.utils.DeepCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;

@Singleton
public class DriveObserverManager {

	private final Set<DriveObserver> mDriveObservers;
	private final Provisioning mProvisioning;
	private final DriveUserFactory mDriveUserFactory;
  private final DriveAclManager mDriveAclManager;

  @Inject
	public DriveObserverManager(
    Provisioning provisioning,
    DriveUserFactory driveUserFactory,
    DriveAclManager driveAclManager
  ) {
		mProvisioning = provisioning;
		mDriveUserFactory = driveUserFactory;
    mDriveAclManager = driveAclManager;
    // A concurrent set lets observers register or unregister while an event is being delivered,
    // without ConcurrentModificationException.
    mDriveObservers = Collections.newSetFromMap(new ConcurrentHashMap<DriveObserver, Boolean>());
	}

	public void registerObserver(DriveObserver driveObserver) {
		mDriveObservers.add(driveObserver);
	}

	public void unregisterObserver(DriveObserver driveObserver) {
		mDriveObservers.remove(driveObserver);
	}

	public void fireEvent(Optional<DriveNodeId> node, Optional<DriveRequestId> requestId, Container data, DriveEventType eventType) {
		Iterator<DriveShareTarget> userIterator = Collections.emptyIterator();
    try {
      switch (eventType) {
        case Share:
        case Mark_For_Deletion:
        case Delete:
        case Update:
        case Info:
        case NewContent:
        case Preview_Ready:
          // Recipient building may remove the target key from data before any observer sees it.
          if(node.hasValue()) {
            userIterator = buildUserIteratorRecursive(node.getValue(), data);
          }
          break;
        case Feedback:
        case Error:
        // Feedback and Error events go only to the requesting user, tagged with the request's
        // session uuid when present. A failure here leaves the recipient list empty.
        try {
          userIterator = Collections.emptyIterator();
          if(requestId.hasValue()) {
            DriveZimbraAccount user = mDriveUserFactory.createFromZimbraAccountId(
              requestId.getValue().getUserUuid());
            if (requestId.getValue().getSessionUuid().hasValue()) {
              user.setSessionUuid(requestId.getValue().getSessionUuid().getValue());
            }
            userIterator = Collections.singletonList((DriveShareTarget) user).iterator();
          }
        } catch (Exception e) {
          ZELog.drive.warn(
            ZEUtils.exceptionToString(e)
          );
        }
          break;
        case Index_Ready:
        case Missing_preview:
          break;
        default:
          // Unknown, Delete_Info and View land here and are still dispatched with no recipients.
          ZELog.drive.warn("Unsupported event type "+ eventType.name());
          break;
      }
    } catch (DriveError err) {
      // A failure while collecting recipients is only logged, and the event is still fired with
      // the empty iterator.
      ZELog.drive.err(ZEUtils.exceptionToString(err));
    }
		fireEvent(node, userIterator, requestId, data, eventType);
	}

	public void fireEvent(Optional<DriveNodeId> node, Iterator<DriveShareTarget> users, Optional<DriveRequestId> requestId, Container data, DriveEventType eventType) {
		// The users are collected once and every observer receives its own iterator over them. Each
		// one gets its own copy of data, and a throwing observer does not stop the rest.
		List<DriveShareTarget> userList = new ArrayList<DriveShareTarget>();
		// If the iterator throws partway, the users read so far are kept and still delivered.
		try {
			while (users.hasNext()) {
				userList.add(users.next());
			}
		} catch (Throwable t) {
			ZELog.drive.crit(ZEUtils.exceptionToString(t));
		}
		for (DriveObserver observer : mDriveObservers) {
			try {
        Container cloned = DeepCopy.cloneContainer(data);
        observer.onNodeEvent(node, userList.iterator(), cloned, eventType, requestId);
      } catch (Throwable t) {
        ZELog.drive.crit(ZEUtils.exceptionToString(t));
      }
		}
	}

	public void fireEvent(DriveShareTarget user, Optional<DriveRequestId> requestId, Container data, DriveEventType eventType) {
		fireEvent(Optional.<DriveNodeId>empty(), user, requestId, data, eventType);
	}

	public void fireEvent(Optional<DriveNodeId> node, DriveShareTarget user, Optional<DriveRequestId> requestId, Container data, DriveEventType eventType) {
		for (DriveObserver observer : mDriveObservers) {
			try {
        Container cloned = DeepCopy.cloneContainer(data);
        observer.onNodeEvent(node, Collections.singletonList(user).iterator(), cloned, eventType, requestId);
      } catch (Throwable t) {
        ZELog.drive.crit(ZEUtils.exceptionToString(t));
      }
    }
	}

  Container generateErrorResponse(Optional<DriveNodeId> node, DriveShareTarget driveUser, DriveError e) {
    Container errorResponse = new ContainerImpl();
    if (!node.hasValue()) {
      try {
        // Without a node, the error points at the user's LOCAL_ROOT node. If even that cannot be
        // built, nodeId is omitted and only type and error are set.
        node = Optional.of(DriveNodeId.fromString(driveUser.getUuid(), "LOCAL_ROOT", mDriveUserFactory));
      } catch (DriveError driveError) {
        node = Optional.empty();
      }
    }
    if (node.hasValue()) {
      errorResponse.putString("nodeId", node.get().toString());
    }

    errorResponse.putString("type", "ErrorResponse");
    errorResponse.putContainer("error", e.toContainer());

    return errorResponse;
  }

	public void fireEventError(Optional<DriveNodeId> optNode, DriveShareTarget driveUser, Optional<DriveRequestId> requestId, DriveError e) {
    // The observers receive the caller's optNode, which may be empty even when the response
    // carries a LOCAL_ROOT nodeId.
    fireEvent(optNode, driveUser, requestId, generateErrorResponse(optNode, driveUser, e), DriveEventType.Error);
  }

	public Iterator<DriveShareTarget> buildUserIteratorRecursive(DriveNodeId node, Container data) throws DriveError {
		// A target in the payload overrides the ACL lookup, and it is resolved first as a group,
		// then as an account.
		if (data.has("target")) {
			Group group = mProvisioning.getGroupById(data.getString("target"));
			if (group == null) {
				// target is not a group, treat it as an account
				DriveZimbraAccount user = mDriveUserFactory.createFromZimbraAccountId(data.getString("target"));
				// The account target is removed from data, while a group target stays in it.
				data.remove("target");
				return Collections.singletonList((DriveShareTarget)user).iterator();
			} else {
        Set<String> members = group.getAllMembersSet();
				List<DriveShareTarget> users = new ArrayList<DriveShareTarget>(members.size());
				for (String member : members) {
					// Members that cannot be turned into accounts are left out of the recipients.
					try {
						DriveZimbraAccount user = mDriveUserFactory.createFromZimbraAccountId(member);
						users.add(user);
					} catch (Exception e) {
						// skip
					}
				}
				return users.iterator();
			}
		} else {
			// Without a target, the recipients are every share target that the ACL manager reports
			// for the node.
			return mDriveAclManager.getInterestedUsersRecursive(node);
		}
	}
}
