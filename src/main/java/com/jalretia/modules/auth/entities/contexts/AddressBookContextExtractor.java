package com.jalretia.modules.auth.entities.contexts;

import com.jalretia.modules.auth.entities.Credential;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * Builds the context of an LDAP bind on the address book socket: a Dav-service login over LDAP
 * from the peer address.
 */
public class AddressBookContextExtractor {

  private final ChannelHandlerContext channelHandlerContext;

  public AddressBookContextExtractor(ChannelHandlerContext channelHandlerContext) {
    this.channelHandlerContext = channelHandlerContext;
  }

  public Context extract() {
    final Optional<String> address = Optional.ofNullable(channelHandlerContext.channel().remoteAddress())
        .filter(InetSocketAddress.class::isInstance)
        .map(it -> ((InetSocketAddress) it).getAddress().getHostAddress());
    return new Context(
        Credential.Service.Dav.name(),
        Context.TransportProtocol.LDAP,
        address,
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        "",
        ""
    );
  }
}
