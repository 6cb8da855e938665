/*
 * Builds one Container per server that provisioning reports, each from that server's attribute
 * map. getContainers returns the list in the order getAllServers gives, or an empty list when
 * there are no servers.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreServerConfigurationContainer {

   private final Provisioning mProvisioning;

   @Inject
   public ZimbraStoreServerConfigurationContainer(
      Provisioning provisioning
   )
   {
      mProvisioning = provisioning;
   }

   public List<Container> getContainers()
   {
      try {
         // Provisioning failures propagate as ZimbraException; nothing is caught for good.
         return backupServerConfig();
      }
      catch(ZimbraException e) {
         // A provisioning failure is passed on, so callers can tell a failure from
         // having no servers.
         throw e;
      }
   }

   private List<Container> backupServerConfig()
      throws ZimbraException
   {
      // Server order here decides container order.
      List<Server> serverList = mProvisioning.getAllServers();
      List<Container> array = new ArrayList<Container>();
      Iterator<Server> it = serverList.iterator();

      while (it.hasNext()) {
         Server server = it.next();
         Map<String,Object> attrMap = server.getAttrs(false);
         // Each server's attributes become a separate container, so the list size equals the
         // number of servers.
         Container serverContainer = ZEUtils.buildContainer(attrMap);
         array.add(serverContainer);
      }
      return array;
   }
}
