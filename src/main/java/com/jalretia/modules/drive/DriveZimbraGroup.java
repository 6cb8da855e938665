/*
 * Adapts a group to DriveShareTarget rather than DriveUser, so it can be given shares and have
 * permissions checked. Accessor actions that need a DriveUser requester cannot take it. Identity
 * is the group id.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.openzal.zal.Group;

/**
 * A share target backed by a group: a share to it reaches every member. It has no session of its
 * own and inherits nothing.
 */
public class DriveZimbraGroup implements DriveShareTarget
{
  private final Group mGroup;

  public DriveZimbraGroup(Group group)
  {
    mGroup = group;
  }

  public Collection<String> getMembers()
  {
    // Returns the group's full member set, as getAllMembersSet provides it.
    return mGroup.getAllMembersSet();
  }

  @Override
  public DriveUserType getType()
  {
    return DriveUserType.Group;
  }

  @Override
  public String getUuid()
  {
    return mGroup.getId();
  }

  @Override
  public String getName()
  {
    return mGroup.getName();
  }

  @Override
  public void send(DriveSessionManager driveSessionManager, Container container, Optional<DriveRequestId> requestId)
  {
    // Uses the three-argument send, unlike the account's, which adds a flag.
    driveSessionManager.send(this, container, requestId);
  }

  @Override
  public Collection<String> getInheritedUuids()
  {
    return Collections.emptyList();
  }

  @Override
  public Optional<String> getSessionUuid()
  {
    // A group never has a session uuid.
    return Optional.empty();
  }

  @Override
  public boolean bypassAcl()
  {
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    // Only the group id is compared, matching hashCode below.
    return Objects.equals(getUuid(), ((DriveZimbraGroup) o).getUuid());
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(getUuid());
  }
}
