/*
 * Checks the trusted-device command encoder against the per-command decoders. An added device is
 * encoded and decoded back field by field, and the message must name the add codec's action. A
 * removal must keep the optional filters it was given and leave the others empty. A command type
 * that none of the encoder's codecs was built for must make encoding throw
 * UnsupportedOperationException.
 */
package com.jalretia.modules.ha.auth;

import com.jalretia.modules.ha.auth.codec.AddTrustedDeviceCodec;
import com.jalretia.modules.ha.auth.codec.RemoveTrustedDeviceByAccountIdCodec;
import com.jalretia.modules.ha.auth.codec.RemoveTrustedDeviceByDeviceIdOrAccountIdCodec;
import com.jalretia.modules.ha.auth.codec.TrustedDeviceCommandEncoder;
import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TrustedDeviceCommandCodecTest
{
  /**
   * One encoder built from the three per-command encoders. JUnit makes a new test instance for
   * each method, so each test gets a new encoder.
   */
  private final TrustedDeviceCommandEncoder mEncoder = new TrustedDeviceCommandEncoder(
    new AddTrustedDeviceCodec.Encoder(),
    new RemoveTrustedDeviceByAccountIdCodec.Encoder(),
    new RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Encoder()
  );

  @Test
  void aTrustedDeviceAddedOnOneServerIsReadBackWithItsActionOnTheReplica()
  {
    // Each of the four strings is distinct, so a swapped field fails one of the assertions below.
    IContainer message = mEncoder.encode(new AddTrustedDevice("server-a", "device-1", "10.0.0.1", "account-1", 1700000000000L));

    assertEquals(AddTrustedDeviceCodec.HA_ACTION_NAME, message.get("action"));
    // decode returns a wrapper, and getOrThrow takes the decoded command out of it.
    AddTrustedDevice decoded = new AddTrustedDeviceCodec.Decoder().decode(message).getOrThrow();
    assertEquals("server-a", decoded.getServerId());
    assertEquals("device-1", decoded.getDeviceId());
    assertEquals("10.0.0.1", decoded.getIp());
    assertEquals("account-1", decoded.getUserId());
    assertEquals(1700000000000L, decoded.getExpiration());
  }

  @Test
  void aRemovalKeepsOnlyTheFiltersItWasGiven()
  {
    // The device id is given and the IP left empty; the assertions below show that the third
    // argument is the device id and the fourth the IP.
    IContainer message = mEncoder.encode(
      new RemoveTrustedDeviceByDeviceIdOrAccountId("server-a", "account-1", Optional.of("device-1"), Optional.empty()));

    RemoveTrustedDeviceByDeviceIdOrAccountId decoded =
      new RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Decoder().decode(message).getOrThrow();
    assertEquals("account-1", decoded.getUserId());
    assertEquals(Optional.of("device-1"), decoded.getDeviceId());
    // Comparing with Optional.empty() fails if any value, even an empty string, was decoded for
    // the IP.
    assertEquals(Optional.empty(), decoded.getIp());
  }

  @Test
  void aCommandWithoutItsOwnCodecIsRefused()
  {
    // Because a lambda can implement it, TrustedDeviceCommand has a single abstract method. This
    // instance is of no class that any of the encoder's three codecs handles.
    TrustedDeviceCommand unknown = () -> "account-1";
    assertThrows(UnsupportedOperationException.class, () -> mEncoder.encode(unknown));
  }
}
