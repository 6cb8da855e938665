/*
 * Starts one service switch chosen by the "service_name" parameter. It finds the first switch with
 * that exact name, calls turnOn, and checks isOn. Success gives an ok response with a "service
 * started" message. An unknown name throws ServiceNotFoundError. A switch still off throws
 * ServiceConditionsNotMetError with the reasons gathered by turnOn. A ServiceStartException is
 * logged, given failure details, and rethrown.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ServiceConditionsNotMetError;
import com.jalretia.lib.Error.ServiceNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceFailureNotificationBuilder;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;

public class DoStartServiceHandler extends ZEPAPIHandler
{
    private final ServiceSwitchProvider mServiceSwitchProvider;

    public DoStartServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
    {
        mServiceSwitchProvider = serviceSwitchProvider;
    }

    @Override
    public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse response = new ZEPAPIResponse();

        SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
        // A missing parameter becomes an empty string, so the loop compares against a non-null
        // value.
        String name = context.getParameter("service_name", "");
        boolean running = false;
        boolean found = false;

        for (ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches())
        {
            if (serviceSwitch.name().equals(name))
            {
                try
                {
                    // turnOn is called without a prior turnOff; any reason for leaving the switch
                    // off is written into conditionNotification.
                    serviceSwitch.turnOn(conditionNotification);
                    running = serviceSwitch.isOn();
                    found = true;
                }
                catch (Service.ServiceStartException e)
                {
                    // The notification is built twice: the version with flag true goes only to the
                    // warning log, and the version with flag false is attached to the rethrown
                    // exception.
                    ZELog.core.warn("Unable to start the service: " + new ServiceFailureNotificationBuilder(e, true).buildText());
                    String details = new ServiceFailureNotificationBuilder(e, false).buildText();
                    e.setFailureDetails(details);
                    throw e;
                }
                // Only the first switch with a matching name is acted on.
                break;
            }
        }

        if (!found)
            throw new ServiceNotFoundError();
        else
        {
            // running holds isOn as read right after turnOn; false means turnOn returned without
            // starting the switch, so its collected reasons become the error.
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
