package com.jalretia.modules.ha.auth;

import com.jalretia.cluster.kafka.ContainerSerDes;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.repository.AuthDSLContext;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.services.AuthDbUpdaterService;
import com.jalretia.modules.ha.actions.auth.AuthRelatedDumper;
import com.jalretia.modules.ha.actions.auth.HAAuthRelatedTables;
import com.jalretia.modules.ha.auth.action.AddCredentialsHAAction;
import com.jalretia.modules.ha.auth.codec.AddCredentialsCodec;
import com.jalretia.modules.ha.auth.codec.CredentialCodec;
import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.repo.NotifyCredentialRepository;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthReplicationTest
{
  private static AuthHsqlDbHandler database() throws Exception
  {
    AuthHsqlDbHandler handler = new AuthHsqlDbHandler("jdbc:hsqldb:mem:auth" + UUID.randomUUID(), "SA", "");
    handler.start();
    new AuthDbUpdaterService(handler).start();
    return handler;
  }

  private static ConfigAccessor server(String id)
  {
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
    return serDes.deserialize("ha-replica", serDes.serialize("ha-replica", message));
  }

  private static List<String> labels(CredentialRepository repository)
  {
    return repository.getCredentialsByUserId("user-1").stream().map(Credential::getLabel).sorted().collect(Collectors.toList());
  }

  @Test
  void theScanAndALaterCredentialOfTheSourceReachTheReplica() throws Exception
  {
    AuthHsqlDbHandler sourceDb = database();
    AuthHsqlDbHandler replicaDb = database();
    List<CredentialCommand> sent = new ArrayList<>();
    NotifyCredentialRepository source =
      new NotifyCredentialRepository(server("server-a"), new CredentialRepository(new AuthDSLContext(sourceDb)), sent::add);
    CredentialRepository replica = new CredentialRepository(new AuthDSLContext(replicaDb));

    // the initial scan of the account carries the credential it has
    source.addCredentials("user-1", Collections.singletonList(Credential.fromPlainTextPassword("Phone-Secret-77", "phone")));
    IContainer scan = ContainerUtils.buildContainer(new AuthRelatedDumper(sourceDb).dumpAllButAudit("user-1").getOrThrow());
    scan.put("accountId", IContainer.Value.from("user-1"));
    new HAAuthRelatedTables(replicaDb).replicate("user-1", overTheWire(scan)).getOrThrow();
    assertEquals(List.of("phone"), labels(replica));

    // a credential added later is sent as a command and repeated on the replica
    source.addCredentials("user-1", Collections.singletonList(Credential.fromPlainTextPassword("Tablet-Secret-88", "tablet")));
    AddCredentialsCodec.Encoder encoder = new AddCredentialsCodec.Encoder(new CredentialCodec.Encoder());
    IContainer message = encoder.encode((AddCredentials) sent.get(1));
    new AddCredentialsHAAction(server("server-b"), new AddCredentialsCodec.Decoder(new CredentialCodec.Decoder()), encoder, null, replica)
      .replicate("user-1", overTheWire(message)).getOrThrow();
    assertEquals(List.of("phone", "tablet"), labels(replica));

    sourceDb.stop();
    replicaDb.stop();
  }
}
