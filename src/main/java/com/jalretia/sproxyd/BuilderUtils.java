/*
 * Turns a Sproxyd.Builder into a SproxydImp by deriving two URLs: the data endpoint and the config
 * endpoint. buildEndpoints takes one of two paths. With no endpoint, exactly one of driver or
 * alias must be set, and the URLs are assembled from host, optional port and "/proxy/". With an
 * endpoint, driver, alias and port must all be unset, and the config URL comes from the endpoint's
 * parent path. Invalid combinations raise unchecked exceptions; bad URLs raise
 * MalformedURLException.
 */
package com.jalretia.sproxyd;

import com.jalretia.sproxyd.exception.builder.CannotSpecifyBothDriverAndAlias;
import com.jalretia.sproxyd.exception.builder.CannotSpecifyBothEndpointAndAlias;
import com.jalretia.sproxyd.exception.builder.CannotSpecifyBothEndpointAndDriver;
import com.jalretia.sproxyd.exception.builder.CannotSpecifyBothEndpointAndPort;
import com.jalretia.sproxyd.exception.builder.NeitherDriveNorAliasSpecified;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

class BuilderUtils
{
  private static final String DEFAULT_PROTOCOL = "http";
  private static final String CONF_PATH        = "/proxy/.conf";
  private static final String PROXY            = "/proxy/";

  private BuilderUtils()
  {
  }

  private static String validateBuilderIfEndpointNotSpecifiedAndGetSuffix(Sproxyd.Builder builder)
  {
    if (Objects.isNull(builder.driver) && Objects.isNull(builder.alias))
    {
      throw new NeitherDriveNorAliasSpecified();
    }

    if (Objects.nonNull(builder.driver) && Objects.nonNull(builder.alias))
    {
      throw new CannotSpecifyBothDriverAndAlias(builder.driver, builder.alias);
    }

    // Only one of the two is non-null here; an alias is used as given, while a driver is
    // lowercased. For example, CHORD gives "chord/" and alias "foo" gives "foo/".
    return Optional.ofNullable(builder.alias)
      .orElseGet(() -> Objects.requireNonNull(builder.driver).name().toLowerCase()) + "/";
  }

  private static Pair<URL, URL> buildEndpointsIfNoEndpoint(Sproxyd.Builder builder, String suffix)
    throws MalformedURLException
  {
    String protocol = DEFAULT_PROTOCOL;
    String actualHost = builder.host;

    if (builder.host.startsWith(DEFAULT_PROTOCOL + "://"))
    {
      actualHost = builder.host.replace(DEFAULT_PROTOCOL + "://", "");
    }
    else if (builder.host.startsWith("https://"))
    {
      actualHost = builder.host.replace("https://", "");
      protocol = "https";
    }


    if (Objects.isNull(builder.port))
    {
      return Pair.of(new URL(protocol, actualHost, PROXY + suffix),
        new URL(protocol, actualHost, CONF_PATH));
    }

    return Pair.of(new URL(protocol, actualHost, builder.port, PROXY + suffix),
      new URL(protocol, actualHost, builder.port, CONF_PATH));
  }


  private static URL validateBuilderIfEndpointSpecifiedAndGetURLEndpoint(Sproxyd.Builder builder)
    throws MalformedURLException
  {
    if (Objects.nonNull(builder.driver))
    {
      throw new CannotSpecifyBothEndpointAndDriver(builder.endpoint, builder.driver);
    }

    if (Objects.nonNull(builder.alias))
    {
      throw new CannotSpecifyBothEndpointAndAlias(builder.endpoint, builder.alias);
    }

    if (Objects.nonNull(builder.port))
    {
      throw new CannotSpecifyBothEndpointAndPort(builder.endpoint, builder.port);
    }

    return new URL(builder.endpoint);
  }

  private static Pair<URL, URL> buildEndpointsIfEndpoint(URL endpointURL)
    throws MalformedURLException
  {
    final String[] files = endpointURL.getFile().split("/");
    String[] configFiles = Arrays.copyOf(files, files.length - 1);
    URL configURL = new URL(
      endpointURL.getProtocol(),
      endpointURL.getHost(),
      endpointURL.getPort(),
      String.join("/", configFiles) + "/.conf");

    return Pair.of(endpointURL, configURL);
  }

  private static Pair<URL, URL> buildEndpoints(Sproxyd.Builder builder)
    throws MalformedURLException
  {
    if (Objects.isNull(builder.endpoint))
    {
      final String suffix = validateBuilderIfEndpointNotSpecifiedAndGetSuffix(builder);

      return buildEndpointsIfNoEndpoint(builder, suffix);
    }
    else
    {
      final URL endpointURL = validateBuilderIfEndpointSpecifiedAndGetURLEndpoint(builder);

      return buildEndpointsIfEndpoint(endpointURL);
    }
  }

  static Sproxyd build(Sproxyd.Builder builder) throws MalformedURLException
  {
    final Pair<URL, URL> endpoints = buildEndpoints(builder);

    // The left URL of the pair is the data endpoint and the right URL is the config endpoint.
    return new SproxydImp(builder.withChunkedEncodingEnabled,
      builder.threshold,
      endpoints.getLeft(),
      endpoints.getRight(),
      builder.maxConnections,
      builder.maxConnectionsPerRoute,
      builder.monitorThreadEnabled,
      builder.monitorThreadInterval,
      builder.idleTimeoutSeconds
    );
  }

}
