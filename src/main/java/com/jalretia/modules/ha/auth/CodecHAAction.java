package com.jalretia.modules.ha.auth;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.actions.HAAction;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

/**
 * Base for actions that carry object A as a container message. It is encoded when a message is
 * built and decoded when a message is replicated.
 */
public abstract class CodecHAAction<A> implements HAAction<A> {

  private final JsonDecoder<A> decoder;
  private final JsonEncoder<A> encoder;
  private final String actionName;

  public CodecHAAction(String actionName, JsonDecoder<A> decoder, JsonEncoder<A> encoder) {
    this.actionName = actionName;
    this.decoder = decoder;
    this.encoder = encoder;
  }

  /**
   * The message must carry an "action" string equal to this action's name, or a failure is
   * returned. A decode failure is passed through. A subclass failure is passed through; a subclass
   * success value is dropped and replaced by Void.
   */
  @Override
  public final Try<Void> replicate(String accountId, IContainer message) {
    String action = (String) message.get("action");
    String serverId = (String) message.get("SERVER_ID");
    if (action.equals(actionName)) {
      return decoder.decode(message).flatMap(cred -> replicate(serverId, accountId, cred).map(__ -> (Void)null));
    } else {
      return Try.failure(new UnsupportedOperationException("Invalid message '" + action + "'"));
    }
  }

  public abstract Try<?> replicate(String serverId, String accountId, A object);

  @Override
  public final Optional<IContainer> buildMessage(A replicateObject) {
    return Optional.of(encoder.encode(replicateObject));
  }
}
