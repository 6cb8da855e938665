package com.tordara.jalretia.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.jalretia.lib.json.JSONException;
import com.tordara.fasterxml.jackson.datatype.container.ContainerModule;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.json.KindObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Builds containers from JSON text, from maps such as JSONObject, and from other containers.
 * Values follow ContainerDeserializer: integers become long, floats their text, nulls are
 * dropped.
 */
public class ContainerUtils {
  private static final ObjectMapper sObjectMapper = new KindObjectMapper()
      .registerModule(new ContainerModule());
  private static final ObjectReader sContainerReader = sObjectMapper.readerFor(IContainer.class);

  public static IContainer buildContainer(String json) throws JSONException {
    try {
      return sContainerReader.readValue(json);
    } catch (IOException ex) {
      throw new JSONException(ex.getMessage(), ex);
    }
  }

  public static IContainer buildContainer(Map<String, ?> map) {
    try {
      return sContainerReader.readValue(sObjectMapper.writeValueAsString(map));
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  /**
   * A deep copy: changing the copy leaves the source unchanged.
   */
  public static IContainer buildContainer(IContainer container) {
    try {
      return sContainerReader.readValue(container.toJsonString());
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }
}
