/*
 * Handles the deleteDeviceId request. It parses the deviceId parameter into ABQ keys and asks
 * ABQService to delete each device. It answers with a devices array that lists only the keys whose
 * deletion failed. Each failure entry carries the key and, when known, the account, taken from the
 * key itself or else from the optional account parameter. Whenever the handler returns, the
 * response is marked ok, so an empty array means every deletion went through.
 */
package com.jalretia.modules.mobile.papi.abq;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.services.ABQService;
import com.jalretia.modules.mobile.services.abq.ABQKey;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class DeleteDeviceId extends ZEPAPIHandler {
	public static final String sNAME = "deleteDeviceId";
	private final ABQService mAbqService;

	@Inject
	public DeleteDeviceId(ABQService abqService) {
		mAbqService = abqService;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
		String deviceId = context.getParameter("deviceId");
		List<ABQKey> keys = ABQKey.parseStringKeys(deviceId);
		// The two-argument lookup yields null when account is absent, and Optional.ofNullable
		// turns that into an empty Optional instead of failing.
		Optional<String> accountParameter = Optional.ofNullable(context.getParameter("account", null));

		JSONArray list = new JSONArray();
		for ( int i = 0; i < keys.size(); i++ ) {
			ABQKey key = keys.get(i);
			// An account embedded in the key wins over the request-wide account parameter, and the
			// result is used only in the failure entry.
			Optional<String> account = key.getAccountId().isPresent() ? key.getAccountId() : accountParameter;

			// Devices that could not be deleted are reported back in the response
			Optional<JSONObject> deviceJson = Try.of(() -> {
				                                        mAbqService.deleteDevice(key);
				                                        return Optional.<JSONObject>empty();
			                                        }
			                                        )
			                                    .getOrElse(() -> {
				                                    final JSONObject jsonObject = new JSONObject();
				                                    jsonObject.put("device_id", key);
				                                    account.ifPresent(it -> jsonObject.put("account", it));
				                                    return Optional.of(jsonObject);
			                                    }
			                                    );

			deviceJson.ifPresent(obj -> list.add(obj));
		}

		ZEPAPIResponse response = new ZEPAPIResponse();
		JSONObject responseJson = new JSONObject();
		responseJson.put("devices", list);
		response.setResponse(responseJson);
		response.setOk();
		return response;
	}
}
