/*
 * Builds the list of ICE server entries for an account. It resolves the account through
 * provisioning, reads the account's configured ICE servers, and turns each one into a container
 * with "urls" and, when non-empty, "username" and "credential". When the caller asks for defaults
 * and none of the configured URLs uses the stun scheme, it appends a fixed pair of fallback STUN
 * entries.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.server.IceCandidateConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Provisioning;

public class IceServersProvider
{
  private final AccountConfig mAccountConfig;
  private final Provisioning  mProvisioning;
  /**
   * Fallback STUN URLs, appended only when the caller asks for defaults and the account configures
   * no stun entry.
   */
  private static final List<String> sDefaultStuns = Arrays.asList(
      "stun:23.21.150.121", "stun:stun.l.google.com:19302"
  );

  @Inject
  public IceServersProvider(
      AccountConfig accountConfig,
      Provisioning provisioning)
  {
    mAccountConfig = accountConfig;
    mProvisioning = provisioning;
  }

  @VisibleForTesting
  public Iterable<Container> createIceServersList(
      String accountId,
      boolean addDefaultStuns)
  {
    ContainerListContainer containerListContainer = new ContainerListContainer();
    final Set<IceCandidateConfig> list = mAccountConfig.getIceServerList(
        mProvisioning.assertAccountById( accountId ) );
    // Only set when addDefaultStuns is true, so with defaults off it stays false and the fallback
    // block is skipped anyway.
    boolean isThereAtLeastOneStun = false;
    for( IceCandidateConfig iceCandidateConfig: list )
    {
      Container iceServer = new ContainerImpl();
      final String url = iceCandidateConfig.getUrl();
      // The scheme is the text before the first colon, compared case-insensitively:
      // "STUN:host:3478" counts, while "turn:host" and "stuns:host" do not.
      if( addDefaultStuns && "stun".equalsIgnoreCase( url.split( ":" )[0] ) )
      {
        isThereAtLeastOneStun = true;
      }
      iceServer.putString( "urls", url );
      // Empty username or credential is left out of the entry instead of being sent as an empty
      // string.
      if( !iceCandidateConfig.getUsername().isEmpty() )
      {
        iceServer.putString( "username", iceCandidateConfig.getUsername() );
      }
      if( !iceCandidateConfig.getCredential().isEmpty() )
      {
        iceServer.putString( "credential", iceCandidateConfig.getCredential() );
      }
      containerListContainer.add( iceServer );
    }

    if( addDefaultStuns && !isThereAtLeastOneStun )
    {
      for( final String defaultStun : sDefaultStuns )
      {
        Container defaultStunServer = new ContainerImpl();
        defaultStunServer.putString("urls", defaultStun);
        containerListContainer.add( defaultStunServer );
      }

    }
    return containerListContainer;
  }
}
