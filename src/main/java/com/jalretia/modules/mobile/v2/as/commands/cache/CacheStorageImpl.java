/*
 * Persists commands as JSON in one mailbox config entry per device. That entry holds a Metadata
 * map from command key to encoded command, plus a lastModification time. Every operation reads the
 * whole entry, and storeCommand rewrites it after changing two keys. SQL failures and codec errors
 * surface as RuntimeException.
 */
package com.jalretia.modules.mobile.v2.as.commands.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.json.KindObjectMapper;
import com.jalretia.modules.mobile.v2.as.commands.Command;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.lib.Clock;

public class CacheStorageImpl implements CacheStorage
{
  private static final ObjectWriter sJsonWriter;
  private static final ObjectReader sJsonReader;

  static
  {
    // Default typing writes class names into the JSON so a value read as Command comes back as its
    // concrete subclass. When reading, the validator only accepts subtypes whose names begin with
    // the listed package prefixes, plus arrays.
    PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
      .allowIfSubType("com.jalretia.")
      .allowIfSubType("java.util.")
      .allowIfSubType("java.lang.")
      .allowIfSubTypeIsArray()
      .build();
    ObjectMapper om = new KindObjectMapper().activateDefaultTyping(typeValidator);
    sJsonReader = om.reader(Command.class);
    sJsonWriter = om.writer();
  }

  private String encodeCommand(Command command)
  {
    try
    {
      return sJsonWriter.writeValueAsString(command);
    }
    catch(Throwable ex)
    {
      // Any failure, including Error subclasses, is rewrapped, so callers see only
      // RuntimeException.
      throw new RuntimeException("Unable to encode command",ex);
    }
  }

  private <T extends Command> T decodeCommand(String json)
  {
    try
    {
      // Class names stored under com.jalretia.mobile. are mapped to com.jalretia.modules.mobile. so
      // such entries still resolve.
      return sJsonReader.readValue(json.replace("com.jalretia.mobile.","com.jalretia.modules.mobile."));
    }
    catch(Throwable ex)
    {
      throw new RuntimeException("Unable to decode command",ex);
    }
  }

  private final Clock mClock;
  private final Mailbox mMailbox;
  private final DeviceId mDeviceId;

  @Inject
  public CacheStorageImpl(
    Clock clock,
    @Assisted Mailbox mailbox,
    @Assisted DeviceId deviceId
  )
  {
    mClock = clock;
    mMailbox = mailbox;
    mDeviceId = deviceId;
  }

  @Override
  public <T extends Command> T loadCommand(String commandKey)
  {
    try
    {
      return decodeCommand(
        read().get(commandKey)
      );
    }
    catch(SQLException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  private String createKey()
  {
    // All command keys for one device share this single config name, so the Sync, FullSync, Ping
    // and Find entries live in one blob.
    return "ZXM_CACHE_"+mDeviceId.getDatabaseRepresentation();
  }

  private Metadata read() throws SQLException
  {
    return new Metadata(
      mMailbox.rawGetConfig(createKey())
    );
  }

  private void write(Metadata metadata) throws SQLException
  {
    mMailbox.rawSetConfig(createKey(), metadata.toString());
  }

  @Override
  public boolean hasCommand(String commandKey)
  {
    try
    {
      Metadata metadata = read();
      return metadata.containsKey(commandKey);
    }
    catch(SQLException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void storeCommand(Command command, String commandKey)
  {
    try
    {
      // Reads first so the write keeps every other cached command. The whole map is then written
      // back, and lastModification is refreshed on each store.
      Metadata metadata = read();
      metadata.put("lastModification", mClock.now());
      metadata.put(commandKey, encodeCommand(command));
      write(metadata);
    }
    catch(SQLException ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
