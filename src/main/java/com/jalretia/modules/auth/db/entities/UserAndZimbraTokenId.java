/*
 * Immutable pair of a user id and a boxed Integer token id, so the token id can hold null.
 */
package com.jalretia.modules.auth.db.entities;

public class UserAndZimbraTokenId {
  private final String userId;
  private final Integer tokenId;

  public UserAndZimbraTokenId(String userId, Integer tokenId) {
    this.userId = userId;
    this.tokenId = tokenId;
  }

  public String getUserId() {
    return userId;
  }

  public Integer getTokenId() {
    return tokenId;
  }
}
