/*
 * Dispatches a TokenCommand to the encoder for its concrete model type, letting one JsonEncoder
 * serialize every listed token command. The seven per-type encoders are injected once and held in
 * final fields. encode tests the command with instanceof in a fixed order and returns whatever the
 * matching encoder builds. A new command type needs both a new injected encoder and a new branch;
 * otherwise it falls into the UnsupportedOperationException path.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.command.TokenCommand;
import com.jalretia.modules.ha.auth.model.ActivateToken;
import com.jalretia.modules.ha.auth.model.AddToken;
import com.jalretia.modules.ha.auth.model.DeactivateToken;
import com.jalretia.modules.ha.auth.model.DeleteToken;
import com.jalretia.modules.ha.auth.model.RemoveTokensByCredential;
import com.jalretia.modules.ha.auth.model.RemoveTokensByUser;
import com.jalretia.modules.ha.auth.model.UpdateTokenActive;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class TokenCommandEncoder implements JsonEncoder<TokenCommand> {

	/**
	 * There is one encoder per supported command subtype, and each is used only by its matching
	 * branch in encode.
	 */
	private final RemoveTokensByUserCodec.Encoder removeTokensByUserEncoder;
	private final RemoveTokensByCredentialCodec.Encoder removeTokensByCredentialEncoder;
	private final AddTokenCodec.Encoder addTokenEncoder;
	private final DeleteTokenCodec.Encoder deleteTokenEncoder;
	private final ActivateTokenCodec.Encoder activateTokenEncoder;
	private final DeactivateTokenCodec.Encoder deactivateTokenEncoder;
	private final UpdateTokenActiveCodec.Encoder updateTokenActiveEncoder;

	@Inject
	public TokenCommandEncoder(
			RemoveTokensByUserCodec.Encoder removeTokensByUserEncoder,
			RemoveTokensByCredentialCodec.Encoder removeTokensByCredentialEncoder,
			AddTokenCodec.Encoder addTokenEncoder,
			DeleteTokenCodec.Encoder deleteTokenEncoder,
			ActivateTokenCodec.Encoder activateTokenEncoder,
			DeactivateTokenCodec.Encoder deactivateTokenEncoder,
			UpdateTokenActiveCodec.Encoder updateTokenActiveEncoder
	) {
		this.removeTokensByUserEncoder = removeTokensByUserEncoder;
		this.removeTokensByCredentialEncoder = removeTokensByCredentialEncoder;
		this.addTokenEncoder = addTokenEncoder;
		this.deleteTokenEncoder = deleteTokenEncoder;
		this.activateTokenEncoder = activateTokenEncoder;
		this.deactivateTokenEncoder = deactivateTokenEncoder;
		this.updateTokenActiveEncoder = updateTokenActiveEncoder;
	}

	/**
	 * The first matching instanceof branch wins; if one listed model class extended another, the
	 * earlier branch would handle it.
	 */
	@Override
	public IContainer encode(TokenCommand tokenCommand) {
		if (tokenCommand instanceof RemoveTokensByUser) {
			return removeTokensByUserEncoder.encode((RemoveTokensByUser) tokenCommand);
		} else if (tokenCommand instanceof RemoveTokensByCredential) {
			return removeTokensByCredentialEncoder.encode((RemoveTokensByCredential) tokenCommand);
		} else if (tokenCommand instanceof AddToken) {
			return addTokenEncoder.encode((AddToken) tokenCommand);
		} else if (tokenCommand instanceof DeleteToken) {
			return deleteTokenEncoder.encode((DeleteToken) tokenCommand);
		} else if (tokenCommand instanceof ActivateToken) {
			return activateTokenEncoder.encode((ActivateToken) tokenCommand);
		} else if (tokenCommand instanceof DeactivateToken) {
			return deactivateTokenEncoder.encode((DeactivateToken) tokenCommand);
		} else if (tokenCommand instanceof UpdateTokenActive) {
			return updateTokenActiveEncoder.encode((UpdateTokenActive) tokenCommand);
		} else {
			// This branch is also reached for a null command, because instanceof is false for
			// null; the message then reads "Cant encode null".
			throw new UnsupportedOperationException("Cant encode " + tokenCommand);
		}
	}
}
