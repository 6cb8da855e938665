/*
 * Registers the login-page customisation handlers, plus the auth zimlet deploy handler, in a
 * PapiHandlerProviderMap. Seven login-page settings each get a set handler and a get handler,
 * registered under setX and getX names. One more key, doDeployAuthZimlet, exposes
 * DeployAuthZimletHandler. AuthPapiHandlerPopulatorImpl calls populate on an injected instance of
 * this class.
 */
package com.jalretia.modules.auth.papi;

import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.auth.handlers.loginpage.GetBackgroundImageHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetColorPaletteHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetFaviconHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetLogoHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetSkinLogoAppBannerHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetSkinLogoURLHandler;
import com.jalretia.modules.auth.handlers.loginpage.GetTitleHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetBackgroundImageHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetColorPaletteHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetFaviconHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetLogoHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetSkinLogoAppBannerHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetSkinLogoURLHandler;
import com.jalretia.modules.auth.handlers.loginpage.SetTitleHandler;

import javax.inject.Inject;

public class LoginHandlerPopulator implements AuthPapiHandlerPopulator
{

  /**
   * Handlers that change a login-page setting. Each pairs with a get handler declared below.
   */
  private final SetBackgroundImageHandler setBackgroundImageHandler;
  private final SetLogoHandler setLogoHandler;
  private final SetColorPaletteHandler setColorPaletteHandler;
  private final SetFaviconHandler setFaviconHandler;
  private final SetSkinLogoAppBannerHandler setSkinLogoAppBannerHandler;
  private final SetSkinLogoURLHandler setSkinLogoURLHandler;
  private final SetTitleHandler setTitleHandler;
  /**
   * Read-side counterparts of the set handlers above, registered under getX names.
   */
  private final GetBackgroundImageHandler getBackgroundImageHandler;
  private final GetLogoHandler getLogoHandler;
  private final GetColorPaletteHandler getColorPaletteHandler;
  private final GetFaviconHandler getFaviconHandler;
  private final GetSkinLogoAppBannerHandler getSkinLogoAppBannerHandler;
  private final GetSkinLogoURLHandler getSkinLogoURLHandler;
  private final GetTitleHandler getTitleHandler;
  /**
   * Injecting this handler runs its constructor, which builds the zimlet deployer and looks up its
   * download URL.
   */
  private final DeployAuthZimletHandler deployAuthZimletHandler;

  /**
   * The injector matches parameters by type, so the parameter order, which starts with
   * setSkinLogoURLHandler, need not follow the fields.
   */
  @Inject
  public LoginHandlerPopulator(
    SetSkinLogoURLHandler setSkinLogoURLHandler,
    SetBackgroundImageHandler setBackgroundImageHandler,
    SetLogoHandler setLogoHandler,
    SetColorPaletteHandler setColorPalette,
    SetFaviconHandler setFaviconHandler,
    SetSkinLogoAppBannerHandler setSkinLogoAppBannerHandler,
    SetTitleHandler setTitleHandler,
    GetBackgroundImageHandler getBackgroundImageHandler,
    GetLogoHandler getLogoHandler,
    GetColorPaletteHandler getColorPaletteHandler,
    GetFaviconHandler getFaviconHandler,
    GetSkinLogoAppBannerHandler getSkinLogoAppBannerHandler,
    GetSkinLogoURLHandler getSkinLogoURLHandler,
    GetTitleHandler getTitleHandler,
    DeployAuthZimletHandler deployAuthZimletHandler
  )
  {
    this.setSkinLogoURLHandler = setSkinLogoURLHandler;
    this.setBackgroundImageHandler = setBackgroundImageHandler;
    this.setLogoHandler = setLogoHandler;
    this.setColorPaletteHandler = setColorPalette;
    this.setFaviconHandler = setFaviconHandler;
    this.setSkinLogoAppBannerHandler = setSkinLogoAppBannerHandler;
    this.setTitleHandler = setTitleHandler;
    this.getBackgroundImageHandler = getBackgroundImageHandler;
    this.getLogoHandler = getLogoHandler;
    this.getColorPaletteHandler = getColorPaletteHandler;
    this.getFaviconHandler = getFaviconHandler;
    this.getSkinLogoAppBannerHandler = getSkinLogoAppBannerHandler;
    this.getSkinLogoURLHandler = getSkinLogoURLHandler;
    this.getTitleHandler = getTitleHandler;
    this.deployAuthZimletHandler = deployAuthZimletHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // Each key is the handler class name without the Handler suffix and with a lowercase first
    // letter, e.g. SetLogoHandler becomes "setLogo". Keep that pattern when adding a setting so
    // that the set and get names stay paired.
    papiHandlerProviderMap.put("setBackgroundImage", setBackgroundImageHandler);
    papiHandlerProviderMap.put("setLogo", setLogoHandler);
    papiHandlerProviderMap.put("setColorPalette", setColorPaletteHandler);
    papiHandlerProviderMap.put("setFavicon", setFaviconHandler);
    papiHandlerProviderMap.put("setSkinLogoAppBanner", setSkinLogoAppBannerHandler);
    papiHandlerProviderMap.put("setSkinLogoURL", setSkinLogoURLHandler);
    papiHandlerProviderMap.put("setTitle", setTitleHandler);
    // The getters follow the same naming, e.g. GetTitleHandler becomes "getTitle".
    papiHandlerProviderMap.put("getBackgroundImage", getBackgroundImageHandler);
    papiHandlerProviderMap.put("getLogo", getLogoHandler);
    papiHandlerProviderMap.put("getColorPalette", getColorPaletteHandler);
    papiHandlerProviderMap.put("getFavicon", getFaviconHandler);
    papiHandlerProviderMap.put("getSkinLogoAppBanner", getSkinLogoAppBannerHandler);
    papiHandlerProviderMap.put("getSkinLogoURL", getSkinLogoURLHandler);
    papiHandlerProviderMap.put("getTitle", getTitleHandler);
    // This is the only key here whose handler is not a login-page setting. Its name adds a "do"
    // prefix instead of following the class name alone.
    papiHandlerProviderMap.put("doDeployAuthZimlet", deployAuthZimletHandler);
  }

}
