/*
 * Reads a JSON document of URLs from the classpath at construction, deserializes it into a
 * Container and serves lookups by key. The public constants are the key names callers pass to get
 * and getMulti. As a Guice singleton, the resource is read once per injector.
 */
package com.jalretia.lib;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

@Singleton
public class UrlProvider {

  private final Container         mUrlContainer;
  private final JsonDeserializer mJsonDeserializer;

  /**
   * Each constant's value equals its own name, and that string is the literal key looked up in the
   * JSON.
   */
  public static final String check_update                           = "check_update";
  public static final String blacklist                              = "blacklist";
  public static final String isp_check                              = "isp_check";
  public static final String eas_license                            = "eas_license";
  public static final String firebase                               = "firebase";
  public static final String images                                 = "images";
  public static final String data_dns_name                          = "data_dns_name";
  public static final String license_email_to                       = "license_email_to";
  public static final String feedback                               = "feedback";
  public static final String feedback_bare                          = "feedback_bare";
  public static final String homepage                               = "homepage";
  public static final String download                               = "download";
  public static final String changelog                              = "changelog";
  public static final String zimlet_docs_classic                    = "zimlet_docs_classic";
  public static final String zimlet_drive_classic                   = "zimlet_drive_classic";
  public static final String zimlet_client_classic                  = "zimlet_client_classic";
  public static final String zimlet_auth_classic                    = "zimlet_auth_classic";
  public static final String zimlet_team_classic                    = "zimlet_team_classic";
  public static final String doc_operation_awareness                = "doc_operation_awareness";
  public static final String doc_zimlet_zxchat_manual_installation  = "doc_zimlet_zxchat_manual_installation";
  public static final String analytic                               = "analytic";

  @Inject
  public UrlProvider(final JsonDeserializer jsonDeserializer) throws Exception {
    this.mJsonDeserializer = jsonDeserializer;
    // urls.json takes precedence. jalretia.json is read only when urls.json is not on the
    // classpath.
    String resource = "urls.json";
    if (Objects.isNull(getClass().getClassLoader().getResource(resource))){
      resource = "jalretia.json";
    }
    final String json;
    // try-with-resources closes the stream once the whole content has been read as UTF-8 text.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
      json = IOUtils.toString(in, StandardCharsets.UTF_8);
    }
    this.mUrlContainer = mJsonDeserializer.deserialize(json);
  }

  /**
   * Lookups go to the container parsed at construction; the resource is never read again.
   */
  public String get(final String name) {
    return mUrlContainer.getString(name);
  }

  public List<String> getMulti(final String name) {
    // Copies the container's list into a new ArrayList, so callers can modify the result without
    // changing the loaded data.
    return Lists.newArrayList(mUrlContainer.getListString(name));
  }
}
