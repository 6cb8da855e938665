/*
 * Immutable event for a user joining a conversation, with an optional inviter and a temporary
 * flag. The nullable inviter is exposed as an Optional and is encoded only when present. With no
 * equals or hashCode override, comparison is by identity.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Optional;

import javax.annotation.Nullable;

public class UserJoinedRoomEvent implements ContainerEncoder {

  private final String mConversationId;
  private final String mUserId;
  private final String mInvitedBy;
  private final boolean mTemporary;

  public UserJoinedRoomEvent(String conversationId, String userId,
      @Nullable String invitedBy, boolean temporary) {
    this.mConversationId = conversationId;
    this.mUserId = userId;
    this.mInvitedBy = invitedBy;
    this.mTemporary = temporary;
  }

  public String getConversationId() {
    return mConversationId;
  }

  public String getUserId() {
    return mUserId;
  }

  public Optional<String> getInvitedBy() {
    // ofNullable turns a null inviter into Optional.empty instead of throwing.
    return Optional.ofNullable(mInvitedBy);
  }

  public boolean isTemporary() {
    return mTemporary;
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("conversation_id", getConversationId());
    encoded.putString("user_id", getUserId());
    // When no inviter was given, the Container simply lacks the invited_by key rather than holding
    // a null value.
    getInvitedBy().ifPresent(invitedById -> encoded.putString("invited_by", invitedById));
    encoded.putBoolean("temporary", isTemporary());

    return encoded;
  }
}
