/*
 * Restarts one service switch chosen by the "service_name" parameter. It finds the first switch
 * with that exact name, turns it off and on again, and reports success only if isOn is true
 * afterwards. When no name matches, it throws ServiceNotFoundError. When the switch stays off, it
 * throws ServiceConditionsNotMetError carrying the reasons gathered during turnOn. A
 * ServiceStartException is rethrown with failure details attached.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ServiceConditionsNotMetError;
import com.jalretia.lib.Error.ServiceNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceFailureNotificationBuilder;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;

public class DoRestartServiceHandler extends ZEPAPIHandler
{
    private final ServiceSwitchProvider mServiceSwitchProvider;

    public DoRestartServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
    {
        mServiceSwitchProvider = serviceSwitchProvider;
    }

    @Override
    public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse response = new ZEPAPIResponse();

        SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
        // A missing parameter becomes an empty string, so the name comparison below needs no null
        // check.
        String name = context.getParameter("service_name", "");
        boolean running = false;
        boolean found = false;

        for (ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches())
        {
            if (serviceSwitch.name().equals(name))
            {
                try
                {
                    serviceSwitch.turnOff();
                    // conditionNotification collects the reasons turnOn gives for leaving the
                    // switch off; those reasons become the error message further down.
                    serviceSwitch.turnOn(conditionNotification);
                    running = serviceSwitch.isOn();
                    // found is set only after turnOn returns. If turnOn throws, the exception
                    // leaves the method first, so that case never turns into ServiceNotFoundError.
                    found = true;
                }
                catch (Service.ServiceStartException e)
                {
                    // Details are built with the flag false and stored on the exception itself
                    // before it is rethrown, so the caller receives them along with the exception.
                    String details = new ServiceFailureNotificationBuilder(e, false).buildText();
                    e.setFailureDetails(details);
                    throw e;
                }
                // Stops at the first match, so when two switches share a name only the first is
                // restarted.
                break;
            }
        }

        if (!found)
            throw new ServiceNotFoundError();
        else
        {
            if (running)
            {
                response.json().put("response",new JSONObject().put("message", "service started"));
                response.setOk();
            }
            else
                throw new ServiceConditionsNotMetError(conditionNotification.getNotificationMessage());
        }
        return response;
    }
}
