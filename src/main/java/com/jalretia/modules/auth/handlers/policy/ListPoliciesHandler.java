/*
 * Lists the credential policies stored globally or for one domain, optionally restricted to a
 * single service. handle validates the optional "service" parameter first, then uses "level" to
 * choose the global or domain config. listPolicies walks every Credential.Service and pairs each
 * with its policy. The result is returned under "values".
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.function.Function;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class ListPoliciesHandler extends ZEPAPIHandler
{

    private final Provisioning provisioning;
    private final ConfigProvider configProvider;

    @Inject
    public ListPoliciesHandler(
          ConfigProvider configProvider,
          Provisioning provisioning
    ) {
        this.configProvider = configProvider;
        this.provisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle( ZEPAPIContext context ) throws KeyNotFoundError
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        // "service" is optional; when absent, policies for every service are listed.
        String serviceName = context.getParameter("service", null);
        Credential.Service service = null;
        if(Objects.nonNull(serviceName)) {
            // Any exception from fromString, for example an unknown name, is turned into a failed
            // response before level or domain are read.
            try {
                service = Credential.Service.fromString(serviceName);
            } catch (Exception e){
                resp.setOk(false).json().put("error", String.format("Invalid service name '%s'", serviceName));
                return resp;
            }
        }

        final JSONArray values;
        switch (context.getParameter("level")) {
            case "global":
                values = listGlobalPolicies(service);
                break;
            case "domain":
                String domainName = context.getParameter("domain");
                final Domain domain = ZEUtils.getDomainByNameOrId(provisioning, domainName);
                // An unknown domain yields a failed response instead of an exception.
                if (Objects.isNull(domain)) {
                    resp.setOk(false).json()
                        .put("error", String.format("Invalid domain name '%s'", domainName));
                    return resp;
                }
                values = listDomainPolicies(domain, service);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("values", values);
        return resp.setOk().setResponse(jsonObject);
    }

    /**
     * With no service, each array element is an object keyed by the service name; with one
     * service, the array holds only the bare policy, with no name key.
     */
    private JSONArray listDomainPolicies(Domain domain, Credential.Service service)
    {
        DomainConfig domainConfig = configProvider.getDomainConfig();
        if (Objects.isNull(service)) {
            return listPolicies(s -> domainConfig.getPolicyForService(domain, s));
        } else {
            // The single policy container is placed in the array unwrapped, unlike the per-service
            // objects built by listPolicies.
            return new JSONArray(Collections.singleton(domainConfig.getPolicyForService(domain, service)));
        }
    }

    private JSONArray listGlobalPolicies(Credential.Service service)
    {
        GlobalConfig globalConfig = configProvider.getGlobalConfig();
        if (Objects.isNull(service)) {
            // The config getter is passed as a function so listPolicies can serve both scopes.
            return listPolicies(globalConfig::getPolicyForService);
        } else {
            return new JSONArray(Collections.singleton(globalConfig.getPolicyForService(service)));
        }
    }

    /**
     * Builds one element per enum constant in declaration order, e.g. [{"A": {...}}, {"B": {...}}]
     * for services A and B.
     */
    private JSONArray listPolicies(Function<Credential.Service, Container> valueRetriever)
    {
        JSONArray array = new JSONArray();
        for (Credential.Service service : Credential.Service.values()) {
            JSONObject value = new JSONObject();
            Container policyForService = valueRetriever.apply(service);
            // The service's enum name is the key, and the policy container is converted to a JSON
            // object.
            value.put(service.name(), new JSONObject(policyForService));
            array.add(value);
        }
        return array;
    }

}
