/*
 * Replays a credential update carrying the user id, credential id, enabled flag, label and
 * services. Depending on whether the sender is this server, the update is applied through one of
 * two credential repositories. The codec's decoder and encoder go to the base class with the
 * action name.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.UpdateCredentialCodec;
import com.jalretia.modules.ha.auth.model.UpdateCredential;

import javax.inject.Inject;

public class UpdateCredentialHAAction extends CodecHAAction<UpdateCredential> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  /**
   * The field is declared as ICredentialRepository even though the constructor receives a
   * CredentialRepository, so only interface methods are reachable through it.
   */
  private final ICredentialRepository dbRepo;

  @Inject
  public UpdateCredentialHAAction(
      ConfigAccessor configAccessor,
      UpdateCredentialCodec.Decoder decoder,
      UpdateCredentialCodec.Encoder encoder,
      ICredentialRepository notifyRepo,
      CredentialRepository dbRepo) {
    super("AuthUpdateCredential",
        decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * Both branches pass the same five values in the same order: user id, credential id, enabled,
   * label, services. A matching serverId selects notifyRepo and any other id selects dbRepo.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, UpdateCredential v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.updateCredential(v.getUserId(), v.getId(), v.getEnabled(), v.getLabel(), v.getServices())
        : dbRepo.updateCredential(v.getUserId(), v.getId(), v.getEnabled(), v.getLabel(), v.getServices()));
  }
}
