/*
 * Answers a PAPI call with a JSON object of login page settings. With no "domain" parameter the
 * values come from the global configuration; otherwise they come from the domain found by name or
 * id, and an unknown domain fails with NoSuchDomainError. Each string setting goes through
 * putIfSet, so a null value leaves its key out. The colour palette is a nested container under its
 * own key. The handler keeps no per-request state beyond the injected config provider and
 * provisioning.
 */
package com.jalretia.modules.auth.services.handlers.loginpage;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

/**
 * "getConfig": every login page attribute at once, of the given domain or, without one, the
 * global ones. Attributes that are not set are left out.
 */
public class LoginPageConfigHandler extends ZEPAPIHandler {

  /**
   * Keys of the JSON answer; the global and the domain case use the same seven keys, so a client
   * reads both alike.
   */
  public static final String BACKGROUND_IMAGE = "backgroundImage";
  public static final String LOGO = "logo";
  public static final String COLOR_PALETTE = "colorPalette";
  public static final String FAVICON = "favicon";
  public static final String SKIN_LOGO_APP_BANNER = "skinLogoAppBanner";
  public static final String SKIN_LOGO_URL = "skinLogoUrl";
  public static final String TITLE = "title";

  private final ConfigProvider configProvider;
  private final Provisioning provisioning;

  @Inject
  public LoginPageConfigHandler(ConfigProvider configProvider, Provisioning provisioning) {
    this.configProvider = configProvider;
    this.provisioning = provisioning;
  }

  /**
   * Copies a value only when it is not null, so an unset attribute is absent from the answer
   * rather than present with no value.
   */
  private static void putIfSet(Container container, String key, String value) {
    if (value != null) {
      container.putString(key, value);
    }
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError {
    // A missing "domain" parameter defaults to null, which selects the global settings below.
    final String domainName = context.getParameter("domain", null);
    final Container config = new ContainerImpl();
    if (domainName == null) {
      final GlobalConfig global = configProvider.getGlobalConfig();
      putIfSet(config, BACKGROUND_IMAGE, global.getLoginPageBackgroundImagePath());
      putIfSet(config, LOGO, global.getLoginPageLogoPath());
      putIfSet(config, FAVICON, global.getLoginPageFaviconPath());
      putIfSet(config, SKIN_LOGO_APP_BANNER, global.getLoginPageSkinLogoAppBanner());
      putIfSet(config, SKIN_LOGO_URL, global.getLoginPageSkinLogoURL());
      putIfSet(config, TITLE, global.getLoginPageTitle());
      if (global.getLoginPageColorPalette() != null) {
        config.putContainer(COLOR_PALETTE, global.getLoginPageColorPalette());
      }
    } else {
      // The parameter may hold a domain name or an id; when neither matches, the lookup gives null
      // and the call fails with NoSuchDomainError before any domain setting is read.
      final Domain domain = ZEUtils.getDomainByNameOrId(provisioning, domainName);
      if (Objects.isNull(domain)) {
        throw new NoSuchDomainError(domainName);
      }
      final DomainConfig domainConfig = configProvider.getDomainConfig();
      putIfSet(config, BACKGROUND_IMAGE, domainConfig.getLoginPageBackgroundImagePath(domain));
      putIfSet(config, LOGO, domainConfig.getLoginPageLogoPath(domain));
      putIfSet(config, FAVICON, domainConfig.getLoginPageFavicon(domain));
      putIfSet(config, SKIN_LOGO_APP_BANNER, domainConfig.getLoginPageSkinLogoAppBanner(domain));
      putIfSet(config, SKIN_LOGO_URL, domainConfig.getLoginPageSkinLogoURL(domain));
      putIfSet(config, TITLE, domainConfig.getLoginPageTitle(domain));
      // The palette is a container rather than a string, so it cannot go through putIfSet and is
      // checked for null here instead.
      if (domainConfig.getLoginPageColorPalette(domain) != null) {
        config.putContainer(COLOR_PALETTE, domainConfig.getLoginPageColorPalette(domain));
      }
    }
    return ZEPAPIResponse.success(new JSONObject(config));
  }
}
