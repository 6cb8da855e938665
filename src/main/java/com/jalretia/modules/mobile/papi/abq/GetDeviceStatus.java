/*
 * Handles the getDeviceStatus request. It parses the device parameter into ABQ keys, reads each
 * key's stored status from ABQRepository and returns them in a devices array marked ok.
 */
package com.jalretia.modules.mobile.papi.abq;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.abq.ABQKey;
import com.jalretia.modules.mobile.services.abq.ABQRepository;

import java.util.List;
import java.util.Optional;

public class GetDeviceStatus extends ZEPAPIHandler {
	public static final String sNAME = "getDeviceStatus";
	private final ABQRepository abqRepository;

	@Inject
	public GetDeviceStatus(ABQRepository abqRepository) {
		this.abqRepository = abqRepository;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
		List<ABQKey> keys = ABQKey.parseStringKeys(context.getParameter("device"));

		JSONArray list = new JSONArray();
		for ( ABQKey key : keys ) {
			// Keys with no stored status are skipped without an error, so the array can be shorter
			// than the key list or empty.
			Optional<DeviceStatus> deviceStatus = abqRepository.readDeviceStatus(key);
			deviceStatus.ifPresent(status -> {
				final JSONObject jsonObject = new JSONObject();
				// Each entry holds the bare device id. The account is added only when the key
				// itself carries one, since this handler reads no account parameter.
				jsonObject.put("device_id", key.getDeviceId());
				if ( key.getAccountId().isPresent() ) {
					jsonObject.put("account", key.getAccountId().get());
				}
				jsonObject.put("status", status);
				list.add(jsonObject);
			});
		}

		ZEPAPIResponse response = new ZEPAPIResponse();
		JSONObject responseJson = new JSONObject();
		responseJson.put("devices", list);
		response.setResponse(responseJson);
		response.setOk();
		return response;
	}
}
