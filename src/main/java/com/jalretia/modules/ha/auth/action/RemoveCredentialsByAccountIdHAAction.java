/*
 * Replays a remove-credentials-by-account message by passing the message's user id to one of two
 * credential repositories. The choice is made per message by comparing its server id with this
 * server's id. Both repositories are held through ICredentialRepository, so one interface method
 * serves both paths.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.RemoveCredentialsByAccountIdCodec;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;

import javax.inject.Inject;

public class RemoveCredentialsByAccountIdHAAction extends
    CodecHAAction<RemoveCredentialsByAccountId> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  /**
   * Typed as ICredentialRepository while the constructor takes a CredentialRepository. The
   * assignment compiles because the concrete class is assignable to the interface, and only
   * interface methods are reachable through this field.
   */
  private final ICredentialRepository dbRepo;

  /**
   * notifyRepo, the bound ICredentialRepository, serves messages for this server; dbRepo, the plain
   * CredentialRepository, serves the rest.
   */
  @Inject
  public RemoveCredentialsByAccountIdHAAction(
      ConfigAccessor configAccessor,
      RemoveCredentialsByAccountIdCodec.Decoder decoder,
      RemoveCredentialsByAccountIdCodec.Encoder encoder,
      ICredentialRepository notifyRepo, CredentialRepository dbRepo) {
    super("AuthRemoveCredentialsByAccountId", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, RemoveCredentialsByAccountId v) {
    // The argument passed to removeCredentialsByAccountId is v.getUserId(), not the accountId
    // parameter of replicate. A null serverId throws from equals inside the Try.of supplier.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.removeCredentialsByAccountId(v.getUserId())
            : dbRepo.removeCredentialsByAccountId(v.getUserId()));
  }
}
