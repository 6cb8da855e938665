/*
 * Checks that the core doHandleParallelRequests handler answers a failed request in a batch as not
 * ok. The PublicAPIManager is built with a ConfigProvider proxy and has no module registered, so
 * the request's module cannot be found. The single request travels as a JSON array in the
 * "requests" parameter. The test then reads that request's answer back out of the handler's JSON.
 */
package com.jalretia.modules.core.papi;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ProvisioningImp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * zxsuite core doHandleParallelRequests: each request of the batch answered as its own module
 * answers it.
 */
class DoHandleParallelRequestsHandlerTest
{
  @Test
  void aFailedRequestOfTheBatchIsNotReportedOk() throws Exception
  {
    // A dynamic proxy gives a ConfigProvider without a real configuration; every method call on it
    // returns null.
    ConfigProvider configProvider = (ConfigProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {ConfigProvider.class}, (proxy, method, args) -> null);
    // no module registered, so the request's module is not found
    PublicAPIManager papiManager = new PublicAPIManager(null, new PackageVendor(), null, null, null, new ProvisioningImp(), null, configProvider);
    Map<String, String> parameters = new HashMap<>();
    // The batch is a JSON array holding one request; its id "r1" is what ties the answer in the
    // response back to it.
    parameters.put("requests", "[{\"id\":\"r1\",\"module\":\"ZxMissing\",\"action\":\"getServices\"}]");
    ZEPAPIContext context = new ZEPAPIContext("test", "ZxCore", "doHandleParallelRequests", parameters, null, true, true,
                                              false, null, new ProvisioningImp());

    // The one request's answer is read as the first entry of response.responses in the handler's
    // JSON.
    JSONObject answer = new DoHandleParallelRequestsHandler(new ProvisioningImp(), papiManager).handle(context).json()
      .getJSONObject("response").getJSONArray("responses").getJSONObject(0);
    assertEquals("r1", answer.getString("id"));
    // Passing the answer as the assertion message prints the whole answer if ok turns out true.
    assertFalse(answer.getBoolean("ok"), answer.toString());
  }
}
