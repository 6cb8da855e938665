/*
 * Identifies a drive node by its owning account plus a node uuid, and converts between that pair
 * and an "owner/uuid" string, resolving the owner part through a DriveUserFactory.
 */
package com.jalretia.modules.drive;

import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class DriveNodeId {

  private final DriveZimbraAccount mOwner;
  private final String             mUuid;

  public DriveNodeId(DriveZimbraAccount owner, String uuid) {
    mOwner = owner;
    mUuid = uuid;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o)
      return true;
    // Comparing getClass means a subclass instance never equals a DriveNodeId.
    if(o == null || getClass() != o.getClass())
      return false;
    DriveNodeId nodeId = (DriveNodeId) o;
    return Objects.equals(mOwner, nodeId.mOwner) &&
        Objects.equals(mUuid, nodeId.mUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mOwner, mUuid);
  }

  public String getUuid() {
    return mUuid;
  }

  public DriveZimbraAccount getOwner() {
    return mOwner;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(mOwner.getUuid());
    sb.append("/").append(mUuid);
    return sb.toString();
  }

  public static DriveNodeId fromString(
      String ownerId,
      String nodeId,
      DriveUserFactory driveUserFactory
  ) throws DriveError {
    return fromString(buildString(ownerId, nodeId), driveUserFactory);
  }

  public static DriveNodeId fromString(String nodeId, DriveUserFactory driveUserFactory)
  throws DriveError {
    try {
      // Splitting "abc/123" resolves the owner from "abc" and takes "123" as the uuid; parts after
      // the second are ignored, and a string without a slash makes the second next() throw, which
      // is wrapped in DriveException like any failure from the factory.
      final Iterator<String> parts = Arrays.asList(nodeId.split("/"))
          .iterator();

      final String next = parts.next();
      final DriveZimbraAccount owner = driveUserFactory.createFromZimbraAccountIdOrName(next);

      final String uuid = parts.next();

      return new DriveNodeId(owner, uuid);
    } catch(Exception e) {
      throw new DriveException(e);
    }
  }

  public static String buildString(String ownerId, String nodeId) {
    final StringBuilder sb = new StringBuilder();
    // No escaping is done, so a slash inside either part would shift the split in fromString.
    sb.append(ownerId).append("/").append(nodeId);

    return sb.toString();
  }
}
