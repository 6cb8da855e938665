/*
 * Maps a RemoveTrustedDeviceByDeviceIdOrAccountId command to and from a key-value container. The
 * server id and user id are written on every encode. Device id and IP are optional on both sides:
 * the encoder adds each key only when the model's Optional holds a value, and the decoder turns a
 * missing key back into Optional.empty(), so presence or absence survives a round trip.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class RemoveTrustedDeviceByDeviceIdOrAccountIdCodec {

	public static final String HA_ACTION_NAME = "AuthRemoveTrustedDeviceByDeviceIdOrAccountId";
	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String IP = "IP";

	public static class Decoder implements JsonDecoder<RemoveTrustedDeviceByDeviceIdOrAccountId> {
		@Override
		public Try<RemoveTrustedDeviceByDeviceIdOrAccountId> decode(IContainer container) {
			return Try.of(() -> new RemoveTrustedDeviceByDeviceIdOrAccountId(
					(String) container.get("SERVER_ID"),
					(String) container.get("accountId"),
					Optional.ofNullable(container.getOrDefault(DEVICE_ID, null)),
					Optional.ofNullable(container.getOrDefault(IP, null))
			));
		}
	}

	public static class Encoder implements JsonEncoder<RemoveTrustedDeviceByDeviceIdOrAccountId> {

		@Override
		public IContainer encode(RemoveTrustedDeviceByDeviceIdOrAccountId v) {
			IContainer container = new Container();
			container.put("SERVER_ID", from(v.getServerId()));
			container.put("accountId", from(v.getUserId()));
			v.getDeviceId().ifPresent(i -> container.put(DEVICE_ID, from(i)));
			v.getIp().ifPresent(i -> container.put(IP, from(i)));
			container.put("action", from(HA_ACTION_NAME));
			return container;
		}
	}
}
