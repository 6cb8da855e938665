/*
 * Stops the first service switch whose name equals the "service_name" parameter and checks isOn
 * afterwards to tell whether the stop took effect. Unlike the start and restart handlers, errors
 * are encoded into the returned response instead of being thrown.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ServiceCannotStoppedByUserError;
import com.jalretia.lib.Error.ServiceNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public class DoStopServiceHandler extends ZEPAPIHandler
{
    private final ServiceSwitchProvider mServiceSwitchProvider;

    public DoStopServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
    {
        mServiceSwitchProvider = serviceSwitchProvider;
    }

    @Override
    public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse response = new ZEPAPIResponse();

        // A missing parameter becomes an empty string, so the name comparison below needs no null
        // check.
        String name = context.getParameter("service_name", "");

        for (ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches())
        {
            if (serviceSwitch.name().equals(name))
            {
                serviceSwitch.turnOff();
                // If the switch is still on after turnOff, the stop was refused, and
                // ServiceCannotStoppedByUserError is encoded instead of a success message.
                if (serviceSwitch.isOn())
                {
                    encodeError(response, new ServiceCannotStoppedByUserError());
                } else
                {
                    response.json().put("response", new JSONObject().put("message", "service stopped"));
                    response.setOk();
                }
                // Returns at the first matching name, so switches later in the list with the same
                // name are never touched.
                return response;
            }
        }

        // Reached only when no switch name matched.
        encodeError(response, new ServiceNotFoundError());
        return response;
    }
}
