package com.jalretia.modules.chat.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToFindDistributionListError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.User;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.relationship.Relationship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Provisioning;

@Singleton
public class RelationshipsMaker {
  private final Provisioning mProvisioning;
  private final UserProvider mUserProvider;
  private final UserDiscriminant mUserDiscriminant;

  @Inject
  public RelationshipsMaker(Provisioning provisioning, UserProvider userProvider, UserDiscriminant userDiscriminant) {
    mProvisioning = provisioning;
    mUserProvider = userProvider;
    mUserDiscriminant = userDiscriminant;
  }

  /**
   * Takes all the (valid) users from a list (supposed to be Distribution List members) and creates
   * a buddy relationship between them, if it does not already exist.
   * Does not update a nickname.
   * @param group Distribution List to extract users from
   * @throws UnableToFindDistributionListError The Distribution List seems to be not to exist
   */
  public JSONObject createGroupRelationships(String group)
      throws UnableToFindDistributionListError
  {
    // Only local members are given relations. Remote members appear only as the other side of a
    // local member's relation.
    List<String> members = new ArrayList<String>(mProvisioning.getGroupMembers(group));
    LocalAndRemoteUserIterator userIterator= new LocalAndRemoteUserIterator(mProvisioning, members);
    Iterator<String> localUserIterator = userIterator.getLocalUserIterator();

    RelationshipsResult result = new RelationshipsResult();

    while (localUserIterator.hasNext()) {
      String localUser = localUserIterator.next();

      // A member can be checked both as the outer user and as the inner target. skippedAccounts is
      // a Set, so each address is recorded once.
      if(isUserToBeSkipped(localUser, result)) {
        continue;
      }

      // Counts only local members that pass the user check, not the relations created.
      result.usersInvolved += 1;

      // create relation between this user and all users, included local users already visited
      Iterator<String> allUserIterator = userIterator.getAllUserIterator();
      while (allUserIterator.hasNext()) {
        String user = allUserIterator.next();
        if(localUser.equals(user)) {
          continue;
        }

        if(isUserToBeSkipped(user, result)) {
          continue;
        }

        // A null nickname makes createRelation fall back to the account name.
        createRelation(localUser, user, null);
      }

    }

    return result.toJson();
  }

  /**
   * Takes all the (valid) user addresses (non-DL) and their desired nicknames from a Map and
   * creates buddy relationships for them, if they don't already exist.
   * Updates the relationship type if the relationship already exists.
   * @param usersToAdd  Map: key=userAddress, value=intended nickname
   */
  public JSONObject createBuddiesRelationships(Map<String, String> usersToAdd) {
    List<String> members = new ArrayList<String>(usersToAdd.keySet());
    LocalAndRemoteUserIterator userIterator= new LocalAndRemoteUserIterator(mProvisioning, members);
    Iterator<String> localUserIterator = userIterator.getLocalUserIterator();

    RelationshipsResult result = new RelationshipsResult();

    while (localUserIterator.hasNext()) {
      String localUser = localUserIterator.next();

      if(isUserToBeSkipped(localUser, result)) {
        continue;
      }

      result.usersInvolved += 1;

      // create relation between this user and all users, included local users already visited
      Iterator<String> allUserIterator = userIterator.getAllUserIterator();
      while (allUserIterator.hasNext()) {
        String user = allUserIterator.next();
        if(localUser.equals(user)) {
          continue;
        }

        if(isUserToBeSkipped(user, result)) {
          continue;
        }

        // A missing, null or empty nickname in the map also falls back to the account name.
        createRelation(localUser, user, usersToAdd.get(user));
      }
    }

    return result.toJson();
  }

  /**
   * A new relation is created as ACCEPTED with the nickname or the account name. An existing one
   * only has its type set to ACCEPTED, and its nickname is kept. Failures are logged and never
   * propagate, so one bad pair does not stop the loop.
   */
  private void createRelation(String localUserAddress, String newFriendAddress, String userNickname) {
    try {
      User localUser = mUserProvider.getUser(new SpecificAddress(localUserAddress));
      SpecificAddress newFriendSpecificAddress = new SpecificAddress(newFriendAddress);

      if (!localUser.hasRelationship(newFriendSpecificAddress)) {
        final String nickname = userNickname != null && !userNickname.isEmpty() ?
            userNickname :
            ZEUtils.getAccountName(mProvisioning.getAccountByName(newFriendAddress));

        localUser.addRelationship(newFriendSpecificAddress, Relationship.RelationshipType.ACCEPTED,
            nickname, ""
        );
      } else {
        localUser.updateRelationshipType(newFriendSpecificAddress, Relationship.RelationshipType.ACCEPTED);
      }
    }
    catch (ChatDbException e) {
      ZELog.chat.warn("Cannot create/update relationship between "+localUserAddress+" and "+
          newFriendAddress+": "+ZEUtils.exceptionToString(e));
    }
    catch (Exception e) {
      // Any failure other than ChatDbException is logged as a missing user, including a failed
      // lookup of the local user.
      ZELog.chat.warn("Cannot find Chat user "+newFriendAddress+": "+ZEUtils.exceptionToString(e));
    }
  }

  private static class RelationshipsResult {
    public Set<String> skippedAccounts;
    public int usersInvolved;

    public RelationshipsResult() {
      skippedAccounts = new HashSet<String>();
      usersInvolved = 0;
    }

    public JSONObject toJson() {
      JSONObject result = new JSONObject();
      result.put("skippedAccounts", skippedAccounts);
      result.put("usersInvolved", usersInvolved);
      return result;
    }
  }

  /**
   * Only mUserDiscriminant decides. Every address it rejects is added to the result's
   * skippedAccounts.
   */
  public boolean isUserToBeSkipped(String user, RelationshipsResult result) {
    if(mUserDiscriminant.isUser(user)){
      return false;
    }

    result.skippedAccounts.add(user);
    return true;
  }
}
