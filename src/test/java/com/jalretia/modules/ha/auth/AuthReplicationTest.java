/*
 * Replicates auth credentials into in-memory HSQLDB auth databases. The first test uses a source
 * and a replica. It copies an account scan made by AuthRelatedDumper through HAAuthRelatedTables,
 * then repeats a later AddCredentials command through AddCredentialsHAAction. The other tests take
 * the update and delete actions from an injector built from the program's bindings over a replica
 * database. They check that the replica's rows change and that nothing is sent on. Every message
 * goes through a ContainerSerDes round trip before it is applied.
 */
package com.jalretia.modules.ha.auth;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;
import com.jalretia.boot.AdminBindings;
import com.jalretia.boot.AuthBindings;
import com.jalretia.boot.BackupBindings;
import com.jalretia.boot.ChatBindings;
import com.jalretia.boot.ConfigBindings;
import com.jalretia.boot.DocsBindings;
import com.jalretia.boot.DriveBindings;
import com.jalretia.boot.HABindings;
import com.jalretia.boot.JalretiaBindings;
import com.jalretia.boot.PowerstoreBindings;
import com.jalretia.boot.SproxydBindings;
import com.jalretia.boot.UpdateBindings;
import com.jalretia.cluster.kafka.ContainerSerDes;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.auth.db.IAuthDbHandler;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.repository.AuthDSLContext;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;
import com.jalretia.modules.mobile.MobileGuiceModule;
import com.jalretia.modules.ha.actions.auth.AuthRelatedDumper;
import com.jalretia.modules.ha.actions.auth.HAAuthRelatedTables;
import com.jalretia.modules.ha.auth.action.AddCredentialsHAAction;
import com.jalretia.modules.ha.auth.action.DeleteAccountCredentialsHAAction;
import com.jalretia.modules.ha.auth.action.DeleteCredentialHAAction;
import com.jalretia.modules.ha.auth.action.RemoveCredentialsByAccountIdHAAction;
import com.jalretia.modules.ha.auth.action.UpdateCredentialHAAction;
import com.jalretia.modules.ha.auth.codec.AddCredentialsCodec;
import com.jalretia.modules.ha.auth.codec.CredentialCodec;
import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.jalretia.modules.ha.auth.model.UpdateCredential;
import com.jalretia.modules.ha.auth.repo.AuthCommandNotifier;
import com.jalretia.modules.ha.auth.repo.NotifyCredentialRepository;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openzal.zal.extension.ZalExtensionController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthReplicationTest
{
  private static AuthHsqlDbHandler database() throws Exception
  {
    // Each call gets its own uniquely named database, with the schema built by
    // AuthDbUpdaterService right after start.
    AuthHsqlDbHandler handler = new AuthHsqlDbHandler("jdbc:hsqldb:mem:auth" + UUID.randomUUID(), "SA", "");
    handler.start();
    new AuthDbUpdaterService(handler).start();
    return handler;
  }

  private static ConfigAccessor server(String id)
  {
    // A ConfigAccessor with null collaborators in which only getCurrentServerId is overridden, so
    // it can stand for a given server id.
    return new ConfigAccessor(null, null)
    {
      @Override
      public String getCurrentServerId()
      {
        return id;
      }
    };
  }

  // what a message is once it went through the topic
  private static IContainer overTheWire(IContainer message)
  {
    ContainerSerDes serDes = new ContainerSerDes();
    // The round trip makes a test fail on any value that survives in memory but not in serialized
    // form.
    return serDes.deserialize("ha-replica", serDes.serialize("ha-replica", message));
  }

  private static List<String> labels(CredentialRepository repository)
  {
    // Labels are sorted, so the assertions do not depend on the order the repository returns rows
    // in.
    return repository.getCredentialsByUserId("user-1").stream().map(Credential::getLabel).sorted().collect(Collectors.toList());
  }

  @Test
  void theScanAndALaterCredentialOfTheSourceReachTheReplica() throws Exception
  {
    AuthHsqlDbHandler sourceDb = database();
    AuthHsqlDbHandler replicaDb = database();
    List<CredentialCommand> sent = new ArrayList<>();
    // The source writes through its own repository and hands each command it makes to sent::add.
    // After the two addCredentials calls below, sent.get(1) is the second one.
    NotifyCredentialRepository source =
      new NotifyCredentialRepository(server("server-a"), new CredentialRepository(new AuthDSLContext(sourceDb)), sent::add);
    CredentialRepository replica = new CredentialRepository(new AuthDSLContext(replicaDb));

    // the initial scan of the account carries the credential it has
    source.addCredentials("user-1", Collections.singletonList(Credential.fromPlainTextPassword("Phone-Secret-77", "phone")));
    // The scan of user-1, made without the audit data, gets accountId set before it is sent.
    IContainer scan = ContainerUtils.buildContainer(new AuthRelatedDumper(sourceDb).dumpAllButAudit("user-1").getOrThrow());
    scan.put("accountId", IContainer.Value.from("user-1"));
    new HAAuthRelatedTables(replicaDb).replicate("user-1", overTheWire(scan)).getOrThrow();
    assertEquals(List.of("phone"), labels(replica));

    // a credential added later is sent as a command and repeated on the replica
    source.addCredentials("user-1", Collections.singletonList(Credential.fromPlainTextPassword("Tablet-Secret-88", "tablet")));
    AddCredentialsCodec.Encoder encoder = new AddCredentialsCodec.Encoder(new CredentialCodec.Encoder());
    // The cast holds because the second command sent came from addCredentials.
    IContainer message = encoder.encode((AddCredentials) sent.get(1));
    // The action runs as server-b, a different server from the source server-a.
    new AddCredentialsHAAction(server("server-b"), new AddCredentialsCodec.Decoder(new CredentialCodec.Decoder()), encoder, null, replica)
      .replicate("user-1", overTheWire(message)).getOrThrow();
    assertEquals(List.of("phone", "tablet"), labels(replica));

    sourceDb.stop();
    replicaDb.stop();
  }

  // a replica server as the program's bindings build it, over its own database; what it sends on
  // to its replicas goes into sent
  private static Injector replicaServer(AuthHsqlDbHandler db, List<CredentialCommand> sent)
  {
    // Modules.override keeps all the program's bindings but replaces two. The auth database
    // handler becomes the test's own, and the command notifier becomes sent::add, so anything the
    // replica would forward ends up in the list.
    return Guice.createInjector(Modules.override(new JalretiaBindings(new ZalExtensionController()), new ConfigBindings(),
      new UpdateBindings(), new BackupBindings(), new MobileGuiceModule(), new AdminBindings(), new ChatBindings(),
      new PowerstoreBindings(), new DocsBindings(), new DriveBindings(), new HABindings(), new AuthBindings(),
      new SproxydBindings()).with(binder -> {
        binder.bind(IAuthDbHandler.class).toInstance(db);
        // An anonymous TypeLiteral subclass keeps the generic type argument, so Guice can bind
        // AuthCommandNotifier<CredentialCommand> specifically.
        binder.bind(new TypeLiteral<AuthCommandNotifier<CredentialCommand>>() {}).toInstance(sent::add);
      }));
  }

  // a replica that holds user-1's phone and tablet credentials, as server-a's scan left them
  private static List<Credential> phoneAndTablet(AuthHsqlDbHandler db)
  {
    // The list order puts phone at index 0 and tablet at index 1; the callers pick credentials by
    // those indexes.
    List<Credential> credentials = List.of(Credential.fromPlainTextPassword("Phone-Secret-77", "phone"),
      Credential.fromPlainTextPassword("Tablet-Secret-88", "tablet"));
    new CredentialRepository(new AuthDSLContext(db)).addCredentials("user-1", credentials);
    return credentials;
  }

  @Test
  void aCredentialUpdatedOnTheSourceIsWrittenOnTheReplicaAndNotSentOn() throws Exception
  {
    AuthHsqlDbHandler replicaDb = database();
    List<CredentialCommand> sent = new ArrayList<>();
    Credential tablet = phoneAndTablet(replicaDb).get(1);
    UpdateCredentialHAAction action = replicaServer(replicaDb, sent).getInstance(UpdateCredentialHAAction.class);

    // The message comes from server-a and renames tablet to tablet2; the other changes are left
    // empty.
    IContainer message = action.buildMessage(new UpdateCredential("server-a", "user-1", tablet.getId(),
      Optional.empty(), Optional.of("tablet2"), Collections.emptySet())).get();
    action.replicate("user-1", overTheWire(message)).getOrThrow();
    assertEquals(List.of("phone", "tablet2"), labels(new CredentialRepository(new AuthDSLContext(replicaDb))));
    // Applying the command on the replica sends nothing on to further replicas.
    assertEquals(List.of(), sent);
    replicaDb.stop();
  }

  @Test
  void credentialsDeletedOnTheSourceAreDeletedOnTheReplicaAndNotSentOn() throws Exception
  {
    AuthHsqlDbHandler replicaDb = database();
    List<CredentialCommand> sent = new ArrayList<>();
    Credential phone = phoneAndTablet(replicaDb).get(0);
    Injector replica = replicaServer(replicaDb, sent);
    CredentialRepository replicaRepository = new CredentialRepository(new AuthDSLContext(replicaDb));

    DeleteCredentialHAAction delete = replica.getInstance(DeleteCredentialHAAction.class);
    // Each delete action builds its own message, round-trips it and applies it, and after each the
    // sent list has to stay empty.
    delete.replicate("user-1", overTheWire(delete.buildMessage(new DeleteCredential("server-a", "user-1", phone.getId())).get())).getOrThrow();
    assertEquals(List.of("tablet"), labels(replicaRepository));
    assertEquals(List.of(), sent);

    DeleteAccountCredentialsHAAction deleteAll = replica.getInstance(DeleteAccountCredentialsHAAction.class);
    deleteAll.replicate("user-1", overTheWire(deleteAll.buildMessage(new DeleteAccountCredentials("server-a", "user-1")).get())).getOrThrow();
    assertTrue(labels(replicaRepository).isEmpty());
    assertEquals(List.of(), sent);

    // Both credentials are added again because the account delete left none, so the remove by
    // account id has rows to remove.
    phoneAndTablet(replicaDb);
    RemoveCredentialsByAccountIdHAAction remove = replica.getInstance(RemoveCredentialsByAccountIdHAAction.class);
    remove.replicate("user-1", overTheWire(remove.buildMessage(new RemoveCredentialsByAccountId("server-a", "user-1")).get())).getOrThrow();
    assertTrue(labels(replicaRepository).isEmpty());
    assertEquals(List.of(), sent);
    replicaDb.stop();
  }
}
