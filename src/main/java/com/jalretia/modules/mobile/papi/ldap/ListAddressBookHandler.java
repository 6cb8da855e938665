/*
 * Lists the address-book configuration for the global or a domain class. Each account key becomes
 * an object with its folder ids joined into one string, and the objects are returned under the
 * address books key. Unlike the add and remove handlers, it never forwards to another server and
 * writes nothing back.
 */
package com.jalretia.modules.mobile.papi.ldap;

import com.google.common.collect.Lists;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class ListAddressBookHandler extends AbsAddressBookHandler {
  @Inject
  public ListAddressBookHandler(final ConfigProvider configProvider,
                                final Provisioning provisioning,
                                final MailboxManager mailboxManager,
                                final ZxLinkStreamProvider zxLinkStreamProvider) {
    super(configProvider, provisioning, mailboxManager, zxLinkStreamProvider);
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    final Pair<Container, ZEPAPIResponse> currentHABsByClass = this.getCurrentHABsByClass(context);
    // An error response from the lookup, such as one for an unknown domain, is returned unchanged.
    if(Objects.nonNull(currentHABsByClass.getRight())) {
      return currentHABsByClass.getRight();
    }

    final Container habs = currentHABsByClass.getLeft();
    final JSONArray values = new JSONArray();
    for(final String key : habs.keySet()) {
      final JSONObject current = new JSONObject();
      current.put("account", key);
      // Ids are joined by a comma and a space, so [2, 5, 7] becomes 2, 5, 7. An empty list, which
      // the add handler stores for all folders, becomes an empty string.
      current.put(
          "folderIds",
          Lists.newArrayList(habs.getListLong(key)).stream().map(Object::toString).collect(Collectors.joining(", "))
      );
      values.add(current);
    }
    final JSONObject responseJson = new JSONObject();
    responseJson.put("address books", values);
    final ZEPAPIResponse response = new ZEPAPIResponse();
    response.setResponse(responseJson).setOk();
    return response;
  }
}
