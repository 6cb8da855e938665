package com.jalretia.modules.auth.services.saml;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The SAML settings of a domain (or the global ones): a value per SamlProperty. Changes give a new
 * instance.
 */
public class SamlProperties {

  private final Map<SamlProperty, String> values;

  private SamlProperties(Map<SamlProperty, String> values) {
    this.values = values;
  }

  /**
   * Reads the stored form, keyed by SamlProperty.getKey; unknown keys are dropped.
   */
  public static SamlProperties fromContainer(Container container) {
    final Map<SamlProperty, String> values = new EnumMap<>(SamlProperty.class);
    if (container != null) {
      for (SamlProperty property : SamlProperty.values()) {
        if (container.has(property.getKey())) {
          values.put(property, container.getString(property.getKey()));
        }
      }
    }
    return new SamlProperties(values);
  }

  /**
   * Reads settings named as the SAML library names them, such as parsed identity provider
   * metadata; names it does not know are dropped.
   */
  public static SamlProperties fromContainer(Container container, SamlPropertyAdapter adapter) {
    final Map<SamlProperty, String> values = new EnumMap<>(SamlProperty.class);
    for (String key : container.keySet()) {
      adapter.fromLibraryName(key).ifPresent(property -> values.put(property, container.getString(key)));
    }
    return new SamlProperties(values);
  }

  public Optional<String> getProperty(SamlProperty property) {
    return Optional.ofNullable(values.get(property));
  }

  public SamlProperties set(SamlProperty property, String value) {
    final Map<SamlProperty, String> copy = new EnumMap<>(SamlProperty.class);
    copy.putAll(values);
    copy.put(property, value);
    return new SamlProperties(copy);
  }

  public SamlProperties delete(SamlProperty property) {
    final Map<SamlProperty, String> copy = new EnumMap<>(SamlProperty.class);
    copy.putAll(values);
    copy.remove(property);
    return new SamlProperties(copy);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  /**
   * onSet with these settings, or onEmpty when none is set.
   */
  public <T> T fold(Function<SamlProperties, T> onSet, Supplier<T> onEmpty) {
    return isEmpty() ? onEmpty.get() : onSet.apply(this);
  }

  public Container toContainer() {
    final Container container = new ContainerImpl();
    values.forEach((property, value) -> container.putString(property.getKey(), value));
    return container;
  }

  /**
   * The stored form, with certificates and keys brought to the form the library reads.
   */
  public Container toContainer(SamlPropertyAdapter adapter) {
    final Container container = new ContainerImpl();
    values.forEach((property, value) -> container.putString(property.getKey(), adapter.adapt(property, value)));
    return container;
  }

  public Properties toProperties(SamlPropertyAdapter adapter) {
    final Properties properties = new Properties();
    values.forEach((property, value) ->
        properties.setProperty(adapter.toLibraryName(property), adapter.adapt(property, value)));
    return properties;
  }
}
