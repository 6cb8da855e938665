package com.jalretia.modules.chat.v3.api.dto.v17;

/**
 * The hash of a personal room link to resolve.
 */
public class ResolveUserRoomLinkRequest {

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
