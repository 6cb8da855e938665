/*
 * Two injectors in one JVM act as two servers. On the first, the anonymous cluster service starts
 * and a password-protected guest access is created for an owner account. The second is built with
 * a temporary config directory, receives the first one's ConfigChannel state through an in-memory
 * byte stream, and only then starts its own cluster service. Guest logins on the second server
 * with the right and the wrong password check that the copied record is used.
 */
package com.jalretia.modules.auth.services;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.jgroups.ConfigChannel;
import com.jalretia.modules.auth.entities.AnonymousAccess;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.methods.AnonymousAuthManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A guest link made on one server of the config cluster opens on a server that joins it later:
 * the joining server gets the records of the config store from the first (ConfigChannel's state).
 */
class AnonymousAccessClusterTest {

  @Test
  void aGuestLinkMadeOnOneServerOpensOnAServerThatJoinsLater(@TempDir Path server2Config) throws Exception {
    ProvisioningImp provisioning = new ProvisioningImp();
    String domain = UUID.randomUUID() + ".example.com";
    provisioning.createDomain(domain, new HashMap<String, Object>());
    Account owner = provisioning.createAccount("owner@" + domain, "secret", new HashMap<String, Object>());

    // Server 1's cluster service starts before the access is created, so the record is made while
    // that service runs.
    Injector server1 = JalretiaExtension.createInjector(new ZalExtensionController());
    server1.getInstance(AnonymousClusterService.class).start();
    AnonymousAccess access = server1.getInstance(AuthenticationService.class).createAnonymousAccess(
        owner, "https://" + domain + "/service/extension/drive/public/f1", Optional.of("Guest-Pass-1"),
        new ContainerImpl()).getOrThrow();

    // The property is set before server2's injector is created, so server2 is built pointing at
    // this temporary directory.
    System.setProperty("jalretia.config.dir", server2Config.toString());
    Injector server2 = JalretiaExtension.createInjector(new ZalExtensionController());
    ByteArrayOutputStream state = new ByteArrayOutputStream();
    // server1 writes its state into memory, and server2 reads it before its cluster service
    // starts, so the service starts on the copied records.
    server1.getInstance(ConfigChannel.class).getState(state);
    server2.getInstance(ConfigChannel.class).setState(new ByteArrayInputStream(state.toByteArray()));
    server2.getInstance(AnonymousClusterService.class).start();

    AnonymousAuthManager guestLogin = server2.getInstance(AnonymousAuthManager.class);
    // The context is a web login over HTTP on the drive path, with every optional part empty.
    Context context = new Context("WebUI", Context.TransportProtocol.HTTP, Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), "", "/service/extension/drive");
    assertTrue(guestLogin.performLoginForAccount("guest", Optional.of("Guest-Pass-1"),
        access.getAccessResourceId(), context).isSuccess());
    // A wrong password gives an error whose exact message the test pins, instead of a failure of
    // some other kind.
    assertEquals("Wrong password.", guestLogin.performLoginForAccount("guest", Optional.of("guess"),
        access.getAccessResourceId(), context).getErrorOrThrow().getMessage());
  }
}
