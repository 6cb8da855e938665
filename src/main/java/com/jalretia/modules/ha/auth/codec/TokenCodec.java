/*
 * Converts an auth Token to and from a key-value container. The encoder always writes the id, user
 * id, expiration and active flag. It adds the credential id, numeric token id, last-used time and
 * IP address only when they have a value. The decoder maps each missing optional key to null or
 * Optional.empty().
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.ha.actions.zimbra.HAZimbraAction;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class TokenCodec {

	private static final String ID = "id";
	private static final String EXPIRATION_TIMESTAMP = "expirationTimestap";
	private static final String ZIMBRA_TOKEN_ID = "zimbraTokenId";
	private static final String ACTIVE = "active";
	private static final String CREDENTIAL_ID = "credential_id";
	private static final String LAST_USED = "last_used";
	private static final String IP_ADDRESS = "ip_address";

	public static class Encoder implements JsonEncoder<Token> {

		@Override
		public IContainer encode(Token token) {
			final IContainer container = new Container();
			container.put(ID, from(token.getId()));
			container.put(HAZimbraAction.ACCOUNT_ID, from(token.getUserId()));
			// isNotBlank skips null, empty and whitespace-only ids such as "  ", and the decoder
			// then gets null for the credential id through getOrDefault.
			if (StringUtils.isNotBlank(token.getCredentialId())) {
				container.put(CREDENTIAL_ID, from(token.getCredentialId()));
			}
			container.put(EXPIRATION_TIMESTAMP, from(token.getExpiration()));
			container.put(ACTIVE, from(token.isActive()));
			// The Integer id is widened to long here; the decoder reads it as Long and calls
			// intValue(), so 42 round-trips to 42.
			token.getZimbraTokenId()
			     .ifPresent(id -> container.put(ZIMBRA_TOKEN_ID, from(id.longValue())));
			// The last-used time is stored as getTime() milliseconds and rebuilt as a Timestamp on
			// decode.
			token.getLastUsed().ifPresent(
					lastUsed -> container
							.put(LAST_USED, from(lastUsed.getTime()))
			);
			token.getIpAddress().ifPresent(ipAddress -> container.put(IP_ADDRESS, from(ipAddress)));

			return container;
		}
	}

	public static class Decoder implements JsonDecoder<Token> {
		@Override
		public Try<Token> decode(IContainer object) {
			return Try.of(() -> {
				final Long zimbraTokenId = (Long) object.get(ZIMBRA_TOKEN_ID);
				// The list argument is always Collections.emptyList(), which is immutable, and
				// nothing in the container feeds it; the (long) and (boolean) casts unbox, so a
				// null value throws NullPointerException inside the supplier.
				return new Token(
						(String) object.get(ID),
						(String) object.get(HAZimbraAction.ACCOUNT_ID),
						(String) object.getOrDefault(CREDENTIAL_ID, null),
						(long) object.get(EXPIRATION_TIMESTAMP),
						(boolean) object.get(ACTIVE),
						Collections.emptyList(),
						object.has(ZIMBRA_TOKEN_ID) ? Optional.of(zimbraTokenId.intValue()) : Optional.empty(),
						object.has(LAST_USED) ? Optional.of(new Timestamp((Long)object.get(LAST_USED))) : Optional.empty(),
						object.has(IP_ADDRESS) ? Optional.of((String)object.get(IP_ADDRESS)) : Optional.empty()
				);
			});
		}
	}
}
