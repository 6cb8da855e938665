package com.jalretia.lib.vfs.openio;

import com.jalretia.lib.Container;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

/**
 * The settings of an OpenIO store: the proxy url and port, the account service port, the namespace
 * and the account.
 */
public class OpenIOStoreDescriptor extends StoreDescriptor<OpenIOStoreDescriptor>
{
  public OpenIOStoreDescriptor(Container container)
  {
    super(container, StoreType.OPENIO);
  }

  public String getUrl()
  {
    return mContainer.getString("url");
  }

  public int getProxyPort()
  {
    return mContainer.getInt("proxyPort");
  }

  public int getAccountPort()
  {
    return mContainer.getInt("accountPort");
  }

  public String getNamespace()
  {
    return mContainer.getString("namespace");
  }

  public String getAccount()
  {
    return mContainer.getString("account");
  }

  public static OpenIOStoreDescriptor fromContainer(Container container)
  {
    return new OpenIOStoreDescriptor(container);
  }
}
