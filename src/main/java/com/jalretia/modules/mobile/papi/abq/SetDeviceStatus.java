/*
 * Handles the setDeviceStatus request, whose deviceStatus parameter holds semicolon-separated
 * id=status pairs such as dev1=allowed;dev2=blocked. Each pair is written to ABQRepository in
 * turn, and pairs that fail to parse or store are returned in a devices array.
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

public class SetDeviceStatus extends ZEPAPIHandler {
	public static final String sNAME = "setDeviceStatus";
	private final ABQRepository abqRepository;

	@Inject
	public SetDeviceStatus(ABQRepository abqRepository) {
		this.abqRepository = abqRepository;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
		String deviceStatus = context.getParameter("deviceStatus");

		String[] ids;
		if ( deviceStatus.contains(";") ) {
			ids = deviceStatus.split(";");
		} else {
			ids = new String[]{ deviceStatus };
		}

		JSONArray list = new JSONArray();
		for ( int i = 0; i < ids.length; i++ ) {
			var s = ids[i].split("=");

			// Exactly one = is required: a=b=c gives three parts, and both a= and an empty
			// parameter give one, because split drops trailing empty strings. A malformed pair
			// aborts the whole request, but pairs before it have already been stored.
			if ( s.length != 2 ) {
				throw new IllegalArgumentException("Device/Status : " + ids[i] + " is malformed, example: device1=allowed");
			}

			var id = s[0];
			var status = s[1];

			// Any exception from key parsing, status parsing or the write is caught, and the raw
			// id and status strings are reported instead.
			try {
				abqRepository.setDeviceStatus(ABQKey.parseStringKey(id), DeviceStatus.fromString(status));
			} catch (Exception e) {
				final JSONObject jsonObject = new JSONObject();
				jsonObject.put("device_id", id);
				jsonObject.put("status", status);
				list.add(jsonObject);
			}
		}

		ZEPAPIResponse response = new ZEPAPIResponse();
		JSONObject responseJson = new JSONObject();
		responseJson.put("devices", list);
		response.setResponse(responseJson);
		response.setOk();
		return response;
	}
}
