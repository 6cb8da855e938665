package com.jalretia.modules.ha.availability;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.jupiter.api.Test;

/**
 * Closing the Kafka availability, as its service's stop does.
 */
class HAKafkaAvailabilityTest
{
  @Test
  void closeClosesTheAdminClient()
  {
    AdminClient adminClient = AdminClient.create(Map.of("bootstrap.servers", "127.0.0.1:1"));
    new HAKafkaAvailability(Optional.of(adminClient), Optional.empty()).close();

    // A closed admin client refuses new calls at once; an open one waits for a broker.
    assertThrows(ExecutionException.class, () -> adminClient.describeCluster().nodes().get(10, TimeUnit.SECONDS));
  }
}
