/*
 * Maps a RemoveTrustedDeviceByAccountId command to and from a key-value container, storing the
 * user id under the accountId key next to the server id.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByAccountId;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class RemoveTrustedDeviceByAccountIdCodec {

	/**
	 * The encoder stores this under the action key, and the decoder ignores it because it reads
	 * only SERVER_ID and accountId.
	 */
	public static final String HA_ACTION_NAME = "AuthRemoveTrustedDeviceByAccountId";

	public static class Decoder implements JsonDecoder<RemoveTrustedDeviceByAccountId> {
		@Override
		public Try<RemoveTrustedDeviceByAccountId> decode(IContainer container) {
			// The String casts run inside the supplier given to Try.of, so a value of another type
			// throws ClassCastException while that supplier runs.
			return Try.of(() -> new RemoveTrustedDeviceByAccountId(
					(String) container.get("SERVER_ID"),
					(String) container.get("accountId")
			));
		}
	}

	public static class Encoder implements JsonEncoder<RemoveTrustedDeviceByAccountId> {

		@Override
		public IContainer encode(RemoveTrustedDeviceByAccountId v) {
			IContainer container = new Container();
			container.put("SERVER_ID", from(v.getServerId()));
			container.put("accountId", from(v.getUserId()));
			container.put("action", from(HA_ACTION_NAME));
			return container;
		}
	}
}
