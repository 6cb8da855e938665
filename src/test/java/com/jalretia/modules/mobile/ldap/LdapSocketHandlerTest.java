/*
 * Starts an in-memory LDAP directory on a loopback port, opens a connection to it, and passes a
 * root-entry search through LdapSocketHandler on an embedded channel. The search asks for
 * supportedControl together with namingContexts. The entry written back must still carry the
 * directory's naming context and list the asserted control.
 */
package com.jalretia.modules.mobile.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultEntryProtocolOp;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ldap.LDAPConnection;
import org.openzal.zal.ldap.LDAPConnectionFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LdapSocketHandlerTest
{
  @Test
  void aRootSearchForTheControlsKeepsTheOtherAttributesAsked() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system choose a free port, which getListenPort reads back for the
    // connection.
    config.setListenerConfigs(
      InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.startListening();
    try (LDAPConnection connection = new LDAPConnectionFactory().create(null, "127.0.0.1", server.getListenPort()))
    {
      EmbeddedChannel channel = new EmbeddedChannel(new LdapSocketHandler(null, null, connection, null, null));
      // Message id 1 with an empty base DN and BASE scope is a search of the root entry, asking
      // for both attributes at once.
      channel.writeInbound(new LDAPMessage(1, new SearchRequestProtocolOp(
        "", SearchScope.BASE, DereferencePolicy.NEVER, 0, 0, false,
        Filter.createPresenceFilter("objectClass"), Arrays.asList("supportedControl", "namingContexts"))));

      // Only the first outbound message is read, so it must be the entry itself.
      SearchResultEntryProtocolOp entry = ((LDAPMessage) channel.readOutbound()).getSearchResultEntryProtocolOp();
      assertEquals("dc=example,dc=com", entry.toSearchResultEntry().getAttributeValue("namingContexts"));
      assertTrue(entry.toSearchResultEntry().hasAttributeValue("supportedControl", "1.2.840.113556.1.4.319"));
    }
    finally
    {
      // shutDown(true) also closes open connections. Because it sits in finally, a failed
      // assertion leaves no listener running.
      server.shutDown(true);
    }
  }
}
