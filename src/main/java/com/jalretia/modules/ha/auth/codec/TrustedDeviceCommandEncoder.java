/*
 * Dispatches a TrustedDeviceCommand to the encoder for its concrete type: add, remove by account
 * id, or remove by device id or account id. The three encoders arrive through the injected
 * constructor and are kept in final fields. encode tries them with instanceof in that order.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByAccountId;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class TrustedDeviceCommandEncoder implements JsonEncoder<TrustedDeviceCommand> {

	/**
	 * Each field is used only by the branch of encode that matches its model type.
	 */
	private final AddTrustedDeviceCodec.Encoder addTrustedDeviceEncoder;
	private final RemoveTrustedDeviceByAccountIdCodec.Encoder removeTrustedDeviceByAccountIdEncoder;
	private final RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Encoder removeTrustedDeviceByDeviceIdOrAccountIdEncoder;

	@Inject
	public TrustedDeviceCommandEncoder(
			final AddTrustedDeviceCodec.Encoder addTrustedDeviceEncoder,
			final RemoveTrustedDeviceByAccountIdCodec.Encoder removeTrustedDeviceByAccountIdEncoder,
			final RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Encoder removeTrustedDeviceByDeviceIdOrAccountIdEncoder
	) {
		this.addTrustedDeviceEncoder = addTrustedDeviceEncoder;
		this.removeTrustedDeviceByAccountIdEncoder = removeTrustedDeviceByAccountIdEncoder;
		this.removeTrustedDeviceByDeviceIdOrAccountIdEncoder = removeTrustedDeviceByDeviceIdOrAccountIdEncoder;
	}

	/**
	 * Returns the container built by the first matching encoder unchanged; this class adds no keys
	 * of its own.
	 */
	@Override
	public IContainer encode(TrustedDeviceCommand trustedDeviceCommand) {
		if (trustedDeviceCommand instanceof AddTrustedDevice) {
			return addTrustedDeviceEncoder.encode((AddTrustedDevice) trustedDeviceCommand);
		} else if (trustedDeviceCommand instanceof RemoveTrustedDeviceByAccountId) {
			return removeTrustedDeviceByAccountIdEncoder.encode((RemoveTrustedDeviceByAccountId) trustedDeviceCommand);
		} else if (trustedDeviceCommand instanceof RemoveTrustedDeviceByDeviceIdOrAccountId) {
			return removeTrustedDeviceByDeviceIdOrAccountIdEncoder.encode(
					(RemoveTrustedDeviceByDeviceIdOrAccountId) trustedDeviceCommand
			);
		} else {
			// Any other subtype ends up here, and so does a null command, because instanceof is
			// false for null.
			throw new UnsupportedOperationException("Cant encode " + trustedDeviceCommand);
		}
	}
}
