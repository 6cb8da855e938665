/*
 * Immutable event carrying only a new hash, with no room id, encoded under the single key hash;
 * equality and hashing depend on that value alone.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class UserRoomHashResetEvent implements ContainerEncoder {

  private final String mHash;

  public UserRoomHashResetEvent(String hash) {
    this.mHash = hash;
  }

  public String getHash() {
    return mHash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof returns false for a null o, so the cast below never sees null.
    if (!(o instanceof UserRoomHashResetEvent)) {
      return false;
    }
    UserRoomHashResetEvent that = (UserRoomHashResetEvent) o;
    return Objects.equals(mHash, that.mHash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mHash);
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("hash", getHash());
    return encoded;
  }
}
