package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * The hash of a room link to resolve.
 */
public class ResolveRoomLinkRequest implements Containerable {

  private final String mHash;

  public ResolveRoomLinkRequest(
      final String hash
  ) {
    mHash = hash;
  }

  public String getHash() {
    return mHash;
  }
}
