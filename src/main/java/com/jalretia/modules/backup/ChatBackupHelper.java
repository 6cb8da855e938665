/*
 * Turns an account's chat relationships into a list of containers for the backup, and recreates
 * them from the JSON form of that list. dumpToContainer loads the user by account name and copies
 * four fields of each relationship, and dumpToJson wraps the same container as JSON.
 * restoreFromJson loads the same user and adds each listed buddy it does not already have.
 * isChatAvailable reports whether the chat module is enabled for the package vendor.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnableToCreateRelationshipError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.ChatModule;
import com.jalretia.modules.chat.server.User;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.relationship.Relationship;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;

/**
 * Backs up and restores the chat buddy list of an account, kept in the account's backup state under
 * "chat" as {"relationships":[{"friend","nickname","status","group"}...]}. With strict set, a
 * relationship that cannot be read or written fails the whole call; otherwise it is logged and
 * skipped.
 */
public class ChatBackupHelper
{
  private final UserProvider  mUserProvider;
  private final PackageVendor mPackageVendor;

  @Inject
  public ChatBackupHelper(UserProvider userProvider, PackageVendor packageVendor)
  {
    mUserProvider = userProvider;
    mPackageVendor = packageVendor;
  }

  public boolean isChatAvailable()
  {
    return ChatModule.isEnabled(mPackageVendor);
  }

  public Container dumpToContainer(Account account, boolean strict) throws ZxError
  {
    List<Container> relationships = new ArrayList<>();
    try
    {
      // The catch is outside the loop, so a ChatDbException partway through keeps the entries
      // collected before it, and in lenient mode those are still dumped.
      User user = mUserProvider.getUser(new SpecificAddress(account.getName()));
      for (Relationship relationship : user.getRelationships())
      {
        Container entry = new ContainerImpl();
        entry.putString("friend", relationship.getBuddyAddress().toString());
        entry.putString("nickname", relationship.getBuddyNickname());
        // The status is written as the enum constant name so that restoreFromJson can turn it back
        // with valueOf.
        entry.putString("status", relationship.getType().name());
        entry.putString("group", relationship.getGroup());
        relationships.add(entry);
      }
    }
    catch (ChatDbException e)
    {
      if (strict)
      {
        throw new GenericError(e);
      }
      ZELog.backup.warn("Unable to read the chat relationships of " + account.getName() + ": " + e.getMessage());
    }
    // The container is built even after a lenient failure, so callers get a "relationships" key,
    // possibly with an empty list.
    Container container = new ContainerImpl();
    container.putListContainer("relationships", relationships);
    return container;
  }

  public JSONObject dumpToJson(Account account, boolean strict) throws ZxError
  {
    return new JSONObject(dumpToContainer(account, strict));
  }

  public void restoreFromJson(Account account, JSONObject chat, boolean strict) throws ZxError, JSONException
  {
    // When "relationships" is absent, optJSONArray gives null and the method returns without
    // touching the chat database.
    JSONArray relationships = chat.optJSONArray("relationships");
    if (relationships == null)
    {
      return;
    }
    User user;
    try
    {
      user = mUserProvider.getUser(new SpecificAddress(account.getName()));
    }
    catch (ChatDbException e)
    {
      // If the user cannot be loaded, the restore fails even when strict is false, because no
      // relationship can be added without the user.
      throw new GenericError(e);
    }
    for (int i = 0; i < relationships.length(); i++)
    {
      // Reading the entry and its "friend" field happens outside the try, so a JSONException from
      // a malformed entry ends the restore whatever strict is.
      JSONObject entry = relationships.getJSONObject(i);
      String friend = entry.getString("friend");
      try
      {
        SpecificAddress buddyAddress = new SpecificAddress(friend);
        // Buddies the user already has are skipped, so running the restore twice adds no
        // duplicates and keeps the current nickname, status and group.
        if (!user.hasRelationship(buddyAddress))
        {
          // Missing fields fall back to ACCEPTED status and an empty nickname and group. An
          // unknown status name makes valueOf throw IllegalArgumentException, which is handled
          // like a database failure.
          user.addRelationship(
            buddyAddress,
            Relationship.RelationshipType.valueOf(entry.optString("status", Relationship.RelationshipType.ACCEPTED.name())),
            entry.optString("nickname", ""),
            entry.optString("group", "")
          );
        }
      }
      catch (ChatDbException | IllegalArgumentException e)
      {
        if (strict)
        {
          throw new UnableToCreateRelationshipError(account.getName(), friend);
        }
        ZELog.backup.warn("Unable to restore the chat relationship of " + account.getName() + " with " + friend + ": " + e.getMessage());
      }
    }
  }
}
