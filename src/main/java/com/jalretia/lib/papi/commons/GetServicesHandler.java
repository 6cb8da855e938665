/*
 * Lists every service switch, keyed by its name, with could_start, could_stop and running flags. A
 * could_not_start_because reason is added only for a switch that is stopped and cannot be started.
 * needsModuleEnabled returns false for this handler.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;

public class GetServicesHandler extends ZEPAPIHandler {

	private final ServiceSwitchProvider mServiceSwitchProvider;

    public GetServicesHandler(ServiceSwitchProvider serviceSwitchProvider)
    {
        mServiceSwitchProvider = serviceSwitchProvider;
    }

    @Override
    public boolean needsModuleEnabled()
    {
        return false;
    }

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse response = new ZEPAPIResponse();

        JSONObject services = new JSONObject();
        for (ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches())
        {
            JSONObject json = new JSONObject();
            String switchName = serviceSwitch.name();
            // A fresh notification for each switch keeps one switch's reasons out of the next
            // switch's entry.
            SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
            boolean couldStart = serviceSwitch.couldTurnOn(conditionNotification);
            boolean couldStop = serviceSwitch.couldTurnOff();
            boolean running = serviceSwitch.isOn();
            // The reason is added only when both values are false. For example, a switch with
            // couldStart false that is running gets no reason, while one that is off gets the
            // collected message.
            if (!couldStart && !running)
                json.put("could_not_start_because", conditionNotification.getNotificationMessage());
            json.put("could_start", couldStart);
            json.put("could_stop", couldStop);
            json.put("running", running);
            services.put(switchName, json);
        }

        // "ok" is written straight into the JSON instead of calling setOk as the other handlers
        // do.
        response.json().put("ok", true);
        response.json().put("response", new JSONObject().put("services", services));

        return response;
	}
}
