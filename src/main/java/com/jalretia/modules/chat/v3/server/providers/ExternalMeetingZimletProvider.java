package com.jalretia.modules.chat.v3.server.providers;

import com.google.inject.Inject;
import com.jalretia.lib.ZimletFileFactory;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;

import javax.annotation.Nullable;

import org.openzal.zal.ZimletFile;

/**
 * The deployed web client that serves meeting pages to people outside the mail web client: the
 * modern team zimlet, or the connect one on the network edition.
 */
public class ExternalMeetingZimletProvider
{
  public static final String ZIMLET_PATH = "/opt/zimbra/zimlets-deployed/";

  private final ZimletFileFactory mZimletFileFactory;
  private final PackageVendor     mPackageVendor;

  @Inject
  public ExternalMeetingZimletProvider(ZimletFileFactory zimletFileFactory, PackageVendor packageVendor)
  {
    mZimletFileFactory = zimletFileFactory;
    mPackageVendor = packageVendor;
  }

  /**
   * The same client serves logged-in users and guests, so the user does not change the choice.
   */
  public ZimletFile getZimlet(@Nullable UserProvider.AuthenticatedUser user) throws IOException
  {
    final String zimletName = mPackageVendor.isNetworkEdition()
      ? Team.Constants.ZIMLET_CONNECT_MODERN
      : Team.Constants.ZIMLET_TEAM;
    return mZimletFileFactory.create(ZIMLET_PATH + zimletName);
  }
}
