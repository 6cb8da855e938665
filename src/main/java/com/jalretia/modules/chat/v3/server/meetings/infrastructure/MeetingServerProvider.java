/*
 * Picks the server that should host a meeting for a conversation. Non-single conversations ask the
 * cluster resolver for the conversation's room. Single conversations derive the host from the mail
 * host of one member's provisioning account. The result is empty when neither path yields a value.
 */
package com.jalretia.modules.chat.v3.server.meetings.infrastructure;

import com.google.inject.Inject;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class MeetingServerProvider {

  final private ClusterResolver mClusterResolver;
  final private Provisioning mProvisioning;

  @Inject
  public MeetingServerProvider(final ClusterResolver clusterResolver,  final Provisioning provisioning) {
    mClusterResolver = clusterResolver;
    mProvisioning = provisioning;
  }

  /**
   * If a non-single conversation resolves to no room, the method falls through to an empty result.
   * The same happens for a single conversation when provisioning returns null for every member.
   * Members whose lookup returns null are filtered out, so one found account is enough. Taking the
   * minimum account id makes the choice independent of the order in which getMembers lists the
   * members.
   */
  public java.util.Optional<String> getServerDestination(String conversationId) {
    boolean isSingleConversation = TeamUtils.isSingleConversationId(conversationId);
    if (!isSingleConversation) {
      // The resolver returns the library's own Optional type, which is converted to
      // java.util.Optional here.
      com.jalretia.lib.Optional<String> room = mClusterResolver.resolveRoom(conversationId);
      if (room.hasValue()) {
        return java.util.Optional.of(room.getValue());
      }
    }
    else {
      // The mail host of the member with the smallest account id hosts the meeting
      java.util.Optional<String> server = TeamUtils.getMembers(conversationId).stream()
          .map(mProvisioning::getAccountById)
          .filter(Objects::nonNull)
          .min(Comparator.comparing(Account::getId))
          .map(Account::getMailHost);

      if (server.isPresent()) {
        return server;
      }
    }

    return java.util.Optional.empty();
  }
}
