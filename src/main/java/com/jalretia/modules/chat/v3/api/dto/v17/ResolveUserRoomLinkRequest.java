package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * The hash of a personal room link to resolve.
 */
public class ResolveUserRoomLinkRequest implements Containerable {

  private final String mHash;

  public ResolveUserRoomLinkRequest(
      final String hash
  ) {
    mHash = hash;
  }

  public String getHash() {
    return mHash;
  }
}
