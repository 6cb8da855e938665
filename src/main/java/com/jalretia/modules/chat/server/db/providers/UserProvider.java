/*
 * Maps a chat address to a persistent user id and reads and writes that user's buddy rows. getUser
 * removes the resource from the address and serves the user from an in-memory cache. If the user
 * is not cached, it selects the id from the USER table and inserts a new random UUID when no row
 * exists. It then caches the resulting User. Relationship calls work on user ids directly and do
 * not use the cache.
 */
package com.jalretia.modules.chat.server.db.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.User;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.relationship.Relationship;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users of the legacy chat by address, kept in the USER table and cached; a user is created
 * the first time it is asked for. Buddy lists are in the RELATIONSHIP table.
 */
@Singleton
public class UserProvider
{
  /**
   * USER and GROUP are SQL reserved words, which is why they are quoted in these statements.
   */
  private static final String sSQL_SELECT_USER       = "SELECT ID FROM chat.\"USER\" WHERE ADDRESS = ?";
  private static final String sSQL_INSERT_USER       = "INSERT INTO chat.\"USER\" (ID, ADDRESS) VALUES (?, ?)";
  private static final String sSQL_SELECT_BUDDIES    = "SELECT TYPE, BUDDYADDRESS, BUDDYNICKNAME, \"GROUP\" FROM chat.RELATIONSHIP WHERE USERID = ?";
  private static final String sSQL_INSERT_BUDDY      = "INSERT INTO chat.RELATIONSHIP (USERID, TYPE, BUDDYADDRESS, BUDDYNICKNAME, \"GROUP\") VALUES (?, ?, ?, ?, ?)";
  private static final String sSQL_UPDATE_BUDDY_TYPE = "UPDATE chat.RELATIONSHIP SET TYPE = ? WHERE USERID = ? AND BUDDYADDRESS = ?";

  private final DbHelper                    mDbHelper;
  /**
   * Keys are always bare addresses, without a resource; getUser and removeFromCache both strip the
   * resource before using the map.
   */
  private final Map<SpecificAddress, User>  mCache;

  @Inject
  public UserProvider(ChatDbHandler chatDbHandler)
  {
    mDbHelper = new DbHelper(chatDbHandler);
    mCache = new ConcurrentHashMap<>();
  }

  /**
   * synchronized makes the cache check, the select and the insert one step within this instance,
   * so two callers cannot both create a row for the same address.
   */
  public synchronized User getUser(SpecificAddress address) throws ChatDbException
  {
    // Every resource of one address therefore maps to the same cache entry and the same user id.
    SpecificAddress bare = address.withoutResource();
    User cached = mCache.get(bare);
    if( cached != null )
    {
      return cached;
    }
    try
    {
      List<String> ids = new ArrayList<>();
      mDbHelper.query(sSQL_SELECT_USER, statement -> {
        statement.setString(1, bare.toString());
        // The binder returns the index one past the last parameter it set.
        return 2;
      }, (rs, connection) -> ids.add(rs.getString("ID")));
      String id;
      if( ids.isEmpty() )
      {
        // A new user gets a random UUID as its id; the id is written before the User object is
        // cached.
        id = UUID.randomUUID().toString();
        mDbHelper.executeTransactionQuery(sSQL_INSERT_USER, statement -> {
          statement.setString(1, id);
          statement.setString(2, bare.toString());
          return 3;
        });
      }
      else
      {
        // If several rows share the address, the first one returned is used.
        id = ids.get(0);
      }
      // The User is given this provider, so it can reach its relationships through it.
      User user = new User(id, bare, this);
      mCache.put(bare, user);
      return user;
    }
    catch( SQLException e )
    {
      throw new ChatDbException(e);
    }
  }

  public void removeFromCache(SpecificAddress address)
  {
    // Only the cache entry is dropped; the next getUser reads the row again and builds a new User.
    mCache.remove(address.withoutResource());
  }

  /**
   * Returns an empty list when the user has no buddy rows.
   */
  public List<Relationship> getRelationships(String userId) throws ChatDbException
  {
    List<Relationship> relationships = new ArrayList<>();
    try
    {
      mDbHelper.query(sSQL_SELECT_BUDDIES, statement -> {
        statement.setString(1, userId);
        return 2;
      }, (rs, connection) -> relationships.add(new Relationship(
        new SpecificAddress(rs.getString("BUDDYADDRESS")),
        Relationship.RelationshipType.fromShort(rs.getShort("TYPE")),
        rs.getString("BUDDYNICKNAME"),
        rs.getString("GROUP")
      )));
    }
    catch( SQLException e )
    {
      throw new ChatDbException(e);
    }
    return relationships;
  }

  public void addRelationship(String userId, Relationship relationship) throws ChatDbException
  {
    try
    {
      // Always inserts a new row; this method does not check for an existing row for the same
      // buddy.
      mDbHelper.executeTransactionQuery(sSQL_INSERT_BUDDY, statement -> {
        statement.setString(1, userId);
        statement.setShort(2, relationship.getType().toShort());
        statement.setString(3, relationship.getBuddyAddress().toString());
        statement.setString(4, relationship.getBuddyNickname());
        statement.setString(5, relationship.getGroup());
        return 6;
      });
    }
    catch( SQLException e )
    {
      throw new ChatDbException(e);
    }
  }

  public void updateRelationshipType(String userId, SpecificAddress buddyAddress, Relationship.RelationshipType type)
    throws ChatDbException
  {
    try
    {
      // If no row matches the user and buddy address, the UPDATE changes nothing.
      mDbHelper.executeTransactionQuery(sSQL_UPDATE_BUDDY_TYPE, statement -> {
        statement.setShort(1, type.toShort());
        statement.setString(2, userId);
        statement.setString(3, buddyAddress.toString());
        return 4;
      });
    }
    catch( SQLException e )
    {
      throw new ChatDbException(e);
    }
  }
}
