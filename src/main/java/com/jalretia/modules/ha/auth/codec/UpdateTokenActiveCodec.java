/*
 * Converts an UpdateTokenActive command to and from a key-value container holding the server id,
 * token id, active flag and a fixed action name; no user or account id is carried.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.UpdateTokenActive;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class UpdateTokenActiveCodec {

	/**
	 * The encoder writes this under the action key, and the decoder does not read it.
	 */
	public static final String HA_ACTION_NAME = "AuthUpdateTokenActive";
	private static final String TOKEN_ID = "TOKEN_ID";
	private static final String ACTIVE = "ACTIVE";

	public static class Decoder implements JsonDecoder<UpdateTokenActive> {
		@Override
		public Try<UpdateTokenActive> decode(IContainer container) {
			// The ACTIVE value is cast to Boolean, so a stored string such as "true" throws
			// ClassCastException inside the Try.of supplier.
			return Try.of(() -> new UpdateTokenActive(
					(String) container.get("SERVER_ID"),
					(String) container.get(TOKEN_ID),
					(Boolean) container.get(ACTIVE)
			));
		}
	}

	public static class Encoder implements JsonEncoder<UpdateTokenActive> {

		@Override
		public IContainer encode(UpdateTokenActive v) {
			IContainer container = new Container();
			container.put("SERVER_ID", from(v.getServerId()));
			container.put(TOKEN_ID, from(v.getTokenId()));
			container.put(ACTIVE, from(v.getActive()));
			container.put("action", from(HA_ACTION_NAME));
			return container;
		}
	}
}
