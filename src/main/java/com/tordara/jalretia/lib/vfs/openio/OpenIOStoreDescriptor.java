/*
 * Gives typed read access to an OpenIO store's settings held in an IContainer, tagged with the
 * OPENIO store type.
 */
package com.tordara.jalretia.lib.vfs.openio;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class OpenIOStoreDescriptor extends StoreDescriptor<OpenIOStoreDescriptor> {

   public OpenIOStoreDescriptor(IContainer container) {
      super(container, StoreType.OPENIO);
   }

   public String getUrl() { return (String)mContainer.get("url"); }

   /**
    * The value must be stored as an Integer; a missing key fails when the null is unboxed to int,
    * and getAccountPort works the same way.
    */
   public int getProxyPort() { return (Integer)mContainer.get("proxyPort"); }

   public int getAccountPort() { return (Integer)mContainer.get("accountPort"); }

   public String getNamespace() { return (String)mContainer.get("namespace"); }

   public String getAccount() { return (String)mContainer.get("account"); }

   /**
    * Same as calling the constructor.
    */
   public static OpenIOStoreDescriptor fromContainer(IContainer container) {
      return new OpenIOStoreDescriptor(container);
   }
}
