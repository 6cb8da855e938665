/*
 * Carries the account and optional settings for generating a TOTP secret, and serialises them into
 * a Container through the nested Encoder. Values are set once in the constructor and read through
 * getters only. Empty optionals mean the setting is omitted from the encoded container, leaving
 * any default to whoever reads it. The encoded form identifies the account by its name; the
 * account id and domain are kept on the object but not written.
 */
package com.jalretia.modules.auth.entities.totp;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Optional;

public class GenerateTotpHandlerRequest
{
  final private String           accountId;
  final private String           accountName;
  final private String           domain;
  /**
   * Each optional option, from secretLength through labelPrefix, is encoded only when present, so
   * an empty value produces no key at all.
   */
  final private Optional<Integer> secretLength;
  final private Optional<String>  algorithm;
  final private Optional<Integer> digitsLength;
  final private Optional<Integer> period;
  final private Optional<Boolean> humanReadable;
  final private Optional<Integer> pin;
  final private Optional<Boolean> pinPrepend;
  final private Optional<Integer> staticCode;
  final private Optional<String>  labelPrefix;

  public GenerateTotpHandlerRequest(
    String accountId,
    String accountName,
    String domain,
    Optional<Integer> secretLength,
    Optional<String> algorithm,
    Optional<Integer> digitsLength,
    Optional<Integer> period,
    Optional<Boolean> humanReadable,
    Optional<Integer> pin,
    Optional<Boolean> pinPrepend,
    Optional<Integer> staticCode,
    Optional<String> labelPrefix)
  {
    this.accountId = accountId;
    this.accountName = accountName;
    this.domain = domain;
    this.secretLength = secretLength;
    this.algorithm = algorithm;
    this.digitsLength = digitsLength;
    this.period = period;
    this.humanReadable = humanReadable;
    this.pin = pin;
    this.pinPrepend = pinPrepend;
    this.staticCode = staticCode;
    this.labelPrefix = labelPrefix;
  }

  public String getAccountId()
  {
    return accountId;
  }

  public String getAccountName()
  {
    return accountName;
  }

  public String getDomain()
  {
    return domain;
  }

  public Optional<Integer> getSecretLength()
  {
    return secretLength;
  }

  public Optional<String> getAlgorithm()
  {
    return algorithm;
  }

  public Optional<Integer> getDigitsLength()
  {
    return digitsLength;
  }

  public Optional<Integer> getPeriod()
  {
    return period;
  }

  public Optional<Boolean> getHumanReadable()
  {
    return humanReadable;
  }

  public Optional<Integer> getPin()
  {
    return pin;
  }

  public Optional<Boolean> getPinPrepend()
  {
    return pinPrepend;
  }

  public Optional<Integer> getStaticCode()
  {
    return staticCode;
  }

  public Optional<String> getLabelPrefix()
  {
    return labelPrefix;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<GenerateTotpHandlerRequest>
  {

    @Override
    public Container encode(GenerateTotpHandlerRequest connectResource)
    {
      // A fresh container is built on every call, so nothing is shared between encodings.
      Container container = new ContainerImpl();

      // The "account" key carries the account name, never the id.
      container.putString("account", connectResource.getAccountName());
      connectResource.getAlgorithm().ifPresent(s -> container.putString("algorithm", s));
      // Integer options are widened and stored with putLong, so readers must fetch them as longs.
      connectResource.getPin().ifPresent(o -> container.putLong("pin", o));
      connectResource.getSecretLength().ifPresent(o -> container.putLong("secretLength", o));
      connectResource.getDigitsLength().ifPresent(o -> container.putLong("digitsLength", o));
      connectResource.getPeriod().ifPresent(o -> container.putLong("period", o));
      connectResource.getHumanReadable().ifPresent(o -> container.putBoolean("humanReadable", o));
      connectResource.getPinPrepend().ifPresent(o -> container.putBoolean("pinPrepend", o));
      connectResource.getStaticCode().ifPresent(o -> container.putLong("staticCode", o));
      connectResource.getLabelPrefix().ifPresent(s -> container.putString("labelPrefix", s));

      return container;
    }
  }
}
