/*
 * Wraps a user id and address and reaches the buddy list through UserProvider, which is queried
 * anew on every call; nothing is cached here.
 */
package com.jalretia.modules.chat.server;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.relationship.Relationship;

import java.util.Collection;

/**
 * A user of the legacy chat and its buddy list, which is read from and written to the database.
 */
public class User
{
  private final String          mId;
  private final SpecificAddress mAddress;
  private final UserProvider    mUserProvider;

  public User(String id, SpecificAddress address, UserProvider userProvider)
  {
    mId = id;
    mAddress = address;
    mUserProvider = userProvider;
  }

  public SpecificAddress getAddress()
  {
    return mAddress;
  }

  public Collection<Relationship> getRelationships() throws ChatDbException
  {
    return mUserProvider.getRelationships(mId);
  }

  public boolean hasRelationship(SpecificAddress buddyAddress) throws ChatDbException
  {
    // Each call loads the full list again and compares the stored addresses with the buddy address
    // stripped of its resource, so b@x/phone matches an entry for b@x.
    for( Relationship relationship : getRelationships() )
    {
      if( relationship.getBuddyAddress().equals(buddyAddress.withoutResource()) )
      {
        return true;
      }
    }
    return false;
  }

  public void addRelationship(SpecificAddress buddyAddress, Relationship.RelationshipType type, String nickname, String group)
    throws ChatDbException
  {
    // The resource is dropped before storing, which keeps entries in the bare form that
    // hasRelationship compares against.
    mUserProvider.addRelationship(mId, new Relationship(buddyAddress.withoutResource(), type, nickname, group));
  }

  public void updateRelationshipType(SpecificAddress buddyAddress, Relationship.RelationshipType type) throws ChatDbException
  {
    mUserProvider.updateRelationshipType(mId, buddyAddress.withoutResource(), type);
  }

  @Override
  public boolean equals(Object o)
  {
    // Identity is the id alone, so two objects with the same id but different addresses are equal.
    return o instanceof User && mId.equals(((User) o).mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }
}
