/*
 * Builds a localized plain-text or HTML email reporting a static OTP use, from a fixed locale and
 * a map of OTP details given at construction. Each render method loads the resource bundle for
 * that locale, calls populateContext to fill the Velocity variables both formats share, and then
 * adds an info message chosen by how many codes remain (more than one, exactly zero, or anything
 * else). It then evaluates a classpath template into a string. The HTML path also pairs generated
 * content IDs with image data handlers and puts those IDs in the context, so that the template can
 * reference the inline parts it returns.
 */
package com.jalretia.modules.auth.services.email.auth;

import com.jalretia.lib.UTF8Control;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.email.Email;
import com.jalretia.modules.chat.v3.utils.MimeInputStreamDataSource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.activation.DataHandler;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.openzal.zal.Pair;

/**
 * Renders the static otp email, substituting the placeholders in the template with the given static otp info.
 */
public class StaticOTPUsageEmail implements Email {

  /**
   * Classpath folders for the templates and inline images; the images folder sits under the HTML
   * folder, so moving that folder moves the images with it.
   */
  public static final String   AUTH_TXT_EMAIL_PATH                    = "/txt/auth/";
  public static final String   AUTH_HTML_EMAIL_PATH                   = "/html/auth/";
  public static final String   AUTH_IMAGES_PATH                       = AUTH_HTML_EMAIL_PATH + "images/";

  /**
   * Template names resolved against the text and HTML folders above; a template missing from the
   * classpath makes rendering fail at once with NullPointerException.
   */
  private static final String  TEXT_EMAIL_FILENAME                    = "static_otp_email.template.txt";
  private static final String  HTML_EMAIL_FILENAME                    = "static_otp_email.template.html";
  /**
   * Bundle keys; ResourceBundle.getString throws MissingResourceException when a key is absent
   * from the locale and its fallbacks, so every bundle must define each key used below.
   */
  private static final String  FOOTER_MESSAGE_PROP_KEY                = "static_otp_email_footer";
  private static final String  OTP_INFO_MESSAGE_PROP_KEY              = "static_otp_email_info_message";
  private static final String  HEADER_MESSAGE_PROP_KEY                = "static_otp_header_message";
  private static final String  NOTIFICATION_LABEL_PROP_KEY            = "static_otp_notification_label";
  private static final String  NOTIFICATION_PROP_KEY                  = "static_otp_notification";
  private static final String  PIN_CODE_LABEL_PROP_KEY               = "static_otp_pin_code_label";
  private static final String  DATE_LABEL_PROP_KEY                    = "static_otp_date_label";
  private static final String  HOUR_LABEL_PROP_KEY                    = "static_otp_hour_label";
  private static final String  DOMAIN_LABEL_PROP_KEY                  = "static_otp_domain_label";
  private static final String  WARNING_LABEL_PROP_KEY                 = "warning_label";
  private static final String  STATIC_OTP_CODES_NONE_LEFT_PROP_KEY    = "static_otp_no_more_codes_left";
  private static final String  REMAINING_CODES_LABEL_PROP_KEY         = "static_otp_remaining_codes";
  private static final String  OTP_LABEL_PROP_KEY                     = "otp_label";
  private static final String  STATIC_OTP_EMAIL_WARNING_PROP_KEY      = "static_otp_email_warning_message";
  private static final String  DOCUMENTATION_PROP_KEY                 = "documentation_label";
  /**
   * Image files under the images folder; renderHtmlEmail attaches most of them, but from the
   * black/yellow key pair and the info/warning pair it attaches only the one picked by the
   * remaining-code count.
   */
  private static final String  AUTH_LOGO_FILENAME                     = "auth-outline.png";
  private static final String  BELL_LOGO_FILENAME                     = "bell-outline.png";
  private static final String  SHIELD_LOGO_FILENAME                   = "shield-outline.png";
  private static final String  CALENDAR_LOGO_FILENAME                 = "calendar-outline.png";
  private static final String  CLOCK_LOGO_FILENAME                    = "clock-outline.png";
  private static final String  PIN_LOGO_FILENAME                      = "pin2-outline.png";
  private static final String  TAG_LOGO_FILENAME                      = "tag-outline.png";
  private static final String  YELLOW_KEY_FILENAME                    = "key-yellow-outline.png";
  private static final String  GLOBE_LOGO_FILENAME                    = "globe-outline.png";
  private static final String  BROWSER_LOGO_FILENAME                  = "browser-outline.png";
  private static final String  INFO_LOGO_FILENAME                     = "info-outline.png";
  private static final String  JALRETIA_LOGO_FILENAME                  = "logo_jalretia.png";
  private static final String  BLACK_KEY_LOGO_FILENAME                = "key-outline.png";
  private static final String  WARNING_LOGO_FILENAME                  = "alert-triangle.png";
  /**
   * Velocity variable names through which the HTML template receives the generated content IDs of
   * the inline images; the template's cid references must use these names.
   */
  private static final String  HEADER_LOGO_PLACEHOLDER                = "cidHeaderLogo";
  private static final String  NOTIFICATION_LOGO_PLACEHOLDER          = "cidNotificationLogo";
  private static final String  PIN_CODE_LOGO_PLACEHOLDER              = "cidPinCodeLogo";
  private static final String  DATE_LOGO_PLACEHOLDER                  = "cidDateLogo";
  private static final String  HOUR_LOGO_PLACEHOLDER                  = "cidHourLogo";
  private static final String  IP_LOGO_PLACEHOLDER                    = "cidIPLogo";
  private static final String  DOMAIN_LOGO_PLACEHOLDER                = "cidDomainLogo";
  private static final String  BROWSER_LOGO_PLACEHOLDER               = "cidBrowserLogo";
  private static final String  INFO_LOGO_PLACEHOLDER                  = "cidInfoLogo";
  private static final String  JALRETIA_LOGO_PLACEHOLDER               = "cidJalretiaLogo";
  private static final String  REMAINING_CODES_LOGO_PLACEHOLDER       = "cidRemainingCodesLogo";
  private static final String  OTP_LOGO_PLACEHOLDER                   = "cidOTPLabel";
  /**
   * Velocity variable names; those for date, hour, ip, domain, browser, pinCode, otpLabel and
   * remainingCodes double as the keys read from the OTP info map, so callers must fill that map
   * under the same strings.
   */
  public static final String   PIN_CODE_LABEL_TEMPLATE_PLACEHOLDER    = "pinCodeLabel";
  public static final String   DATE_TEMPLATE_PLACEHOLDER              = "date";
  public static final String   HOUR_TEMPLATE_PLACEHOLDER              = "hour";
  public static final String   IP_TEMPLATE_PLACEHOLDER                = "ip";
  public static final String   DOMAIN_TEMPLATE_PLACEHOLDER            = "domain";
  public static final String   BROWSER_TEMPLATE_PLACEHOLDER           = "browser";
  public static final String   HEADER_MESSAGE_TEMPLATE_PLACEHOLDER    = "headerMessage";
  public static final String   MENU_ITEM_TEMPLATE_PLACEHOLDER         = "menuItem";
  public static final String   NOTIFICATION_LABEL_TEMPLATE_PLACEHOLDER = "notificationLabel";
  public static final String   NOTIFICATION_TEMPLATE_PLACEHOLDER      = "notification";
  public static final String   PIN_CODE_TEMPLATE_PLACEHOLDER          = "pinCode";
  public static final String   OTP_LABEL_TEMPLATE_PLACEHOLDER         = "otpLabel";
  public static final String   DATE_LABEL_TEMPLATE_PLACEHOLDER        = "dateLabel";
  public static final String   HOUR_LABEL_TEMPLATE_PLACEHOLDER        = "hourLabel";
  public static final String   DOMAIN_LABEL_TEMPLATE_PLACEHOLDER      = "domainLabel";
  public static final String   INFO_MESSAGE_TEMPLATE_PLACEHOLDER      = "infoMessage";
  public static final String   FOOTER_TEMPLATE_PLACEHOLDER            = "footer";
  public static final String   REMAINING_CODES_LABEL_TEMPLATE_PLACEHOLDER = "remainingCodesLabel";
  public static final String   REMAINING_CODES_TEMPLATE_PLACEHOLDER       = "remainingCodes";
  public static final String   OTP_LABEL_KEY_TEMPLATE_PLACEHOLDER         = "OTPLabelKey";
  public static final String   OTP_LABEL_VALUE_TEMPLATE_PLACEHOLDER       = "OTPLabelValue";

  private static final String  JALRETIA_AUTH_DOC_LINK                  = "https://docs.vendor.example/suite-documentation/latest/auth.html#zimlet-create-otp";
  /**
   * Locale used to load the bundle on every render.
   */
  private final                Locale userLocale;
  /**
   * OTP details keyed by the template placeholder names; only read here, and remainingCodes must
   * hold a decimal integer.
   */
  private final                Map<String, String> otpInfoMap;

  /**
   * @param userLocale the user locale
   * @param otpInfoMap the map with the otp info
   */
  public StaticOTPUsageEmail(
    final Locale userLocale,
    final Map<String, String> otpInfoMap
  ) {
    // Nothing is checked here: a missing or non-numeric remainingCodes entry surfaces only later,
    // as NumberFormatException from either render method.
    this.otpInfoMap = otpInfoMap;
    this.userLocale = userLocale;
  }

  @Override
  public String renderTextEmail() {
    // The bundle is loaded on each call, so each render uses the bundle resolved for userLocale at
    // that moment.
    final ResourceBundle i18n = ResourceBundle.getBundle("localization/auth.com_jalretia_module_auth", userLocale, new UTF8Control());
    final VelocityContext velocityContext = new VelocityContext();
    // Shared variables go in first; the info message below is specific to the text format and is
    // added afterwards.
    populateContext(i18n, velocityContext);
    final String warningLabel = i18n.getString(WARNING_LABEL_PROP_KEY);
    // Integer.parseInt throws NumberFormatException for a null or non-numeric entry, so rendering
    // stops before any template is read.
    final int remainingCodes = Integer.parseInt(otpInfoMap.get(
      REMAINING_CODES_TEMPLATE_PLACEHOLDER
    )
    );
    // More than one code left gives the plain info message followed by a space and the
    // documentation link; any other count, including negatives, takes the warning branch.
    if (remainingCodes > 1) {
      velocityContext.put(INFO_MESSAGE_TEMPLATE_PLACEHOLDER, i18n.getString(OTP_INFO_MESSAGE_PROP_KEY) + " " + JALRETIA_AUTH_DOC_LINK);
    } else {
      // Example: with remainingCodes "0" the value is the warning label, ": ", the none-left
      // message, a space and the link; with "1" or a negative count the general warning message
      // replaces the none-left one.
      velocityContext.put(
        INFO_MESSAGE_TEMPLATE_PLACEHOLDER,
        String.format(
          "%s: %s",
          warningLabel,
          i18n.getString(
            remainingCodes == 0 ? STATIC_OTP_CODES_NONE_LEFT_PROP_KEY
            : STATIC_OTP_EMAIL_WARNING_PROP_KEY
          )
        ) + " " + JALRETIA_AUTH_DOC_LINK
      );
    }
    final StringWriter emailContentStringWriter = new StringWriter();
    // requireNonNull turns a missing template into an immediate NullPointerException rather than a
    // failure inside Velocity.
    final InputStreamReader templateReader = new InputStreamReader(Objects.requireNonNull(getClass().getResourceAsStream(AUTH_TXT_EMAIL_PATH
      .concat(
                                                                                                                             TEXT_EMAIL_FILENAME)
    )));
    try {
      // The template path is passed as the log tag Velocity uses in its messages; the finally
      // block closes the reader whether evaluation succeeds or throws.
      Velocity.evaluate(velocityContext, emailContentStringWriter, AUTH_TXT_EMAIL_PATH.concat(TEXT_EMAIL_FILENAME), templateReader);
    } finally {
      ZEUtils.closeQuietly(templateReader);
    }
    return emailContentStringWriter.toString();
  }

  /**
   * Fills the variables shared by both formats: localized labels from the bundle and raw values
   * from the OTP map. renderHtmlEmail depends on this running before it overrides the
   * remaining-codes label, or the override would be overwritten.
   */
  private void populateContext(
    final ResourceBundle i18n,
    final VelocityContext velocityContext
  ) {
    // Header message, a space, then the date value; the same title fills both the header and the
    // menu item variables.
    final String title = i18n.getString(HEADER_MESSAGE_PROP_KEY) + " " + otpInfoMap.get(DATE_TEMPLATE_PLACEHOLDER );
    velocityContext.put(HEADER_MESSAGE_TEMPLATE_PLACEHOLDER, title);
    velocityContext.put(MENU_ITEM_TEMPLATE_PLACEHOLDER, title);
    velocityContext.put(NOTIFICATION_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(NOTIFICATION_LABEL_PROP_KEY));
    velocityContext.put(NOTIFICATION_TEMPLATE_PLACEHOLDER, i18n.getString(NOTIFICATION_PROP_KEY));
    velocityContext.put(PIN_CODE_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(PIN_CODE_LABEL_PROP_KEY));
    velocityContext.put(PIN_CODE_TEMPLATE_PLACEHOLDER, otpInfoMap.get(PIN_CODE_TEMPLATE_PLACEHOLDER));
    velocityContext.put(DATE_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(DATE_LABEL_PROP_KEY));
    velocityContext.put(DATE_TEMPLATE_PLACEHOLDER, otpInfoMap.get(DATE_TEMPLATE_PLACEHOLDER));
    velocityContext.put(HOUR_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(HOUR_LABEL_PROP_KEY));
    velocityContext.put(HOUR_TEMPLATE_PLACEHOLDER, otpInfoMap.get(HOUR_TEMPLATE_PLACEHOLDER));
    velocityContext.put(IP_TEMPLATE_PLACEHOLDER, otpInfoMap.get(IP_TEMPLATE_PLACEHOLDER));
    velocityContext.put(DOMAIN_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(DOMAIN_LABEL_PROP_KEY));
    velocityContext.put(DOMAIN_TEMPLATE_PLACEHOLDER, otpInfoMap.get(DOMAIN_TEMPLATE_PLACEHOLDER));
    velocityContext.put(BROWSER_TEMPLATE_PLACEHOLDER, otpInfoMap.get(BROWSER_TEMPLATE_PLACEHOLDER));
    velocityContext.put(FOOTER_TEMPLATE_PLACEHOLDER, i18n.getString(FOOTER_MESSAGE_PROP_KEY));
    // A colon is appended to the plain label; the HTML path replaces this value with a styled
    // label when one code or fewer remains.
    velocityContext.put(REMAINING_CODES_LABEL_TEMPLATE_PLACEHOLDER, i18n.getString(REMAINING_CODES_LABEL_PROP_KEY) + ":");
    velocityContext.put(REMAINING_CODES_TEMPLATE_PLACEHOLDER, otpInfoMap.get(REMAINING_CODES_TEMPLATE_PLACEHOLDER));
    velocityContext.put(OTP_LABEL_KEY_TEMPLATE_PLACEHOLDER, i18n.getString(OTP_LABEL_PROP_KEY));
    // The label text goes under OTPLabelKey, while its value is read from the map entry "otpLabel"
    // and exposed as OTPLabelValue.
    velocityContext.put(OTP_LABEL_VALUE_TEMPLATE_PLACEHOLDER, otpInfoMap.get(OTP_LABEL_TEMPLATE_PLACEHOLDER));
  }

  /**
   * Returns the rendered HTML paired with a map from content ID to image data handler, which holds
   * the inline parts the template references.
   */
  @Override
  public Pair<String, Map<String, DataHandler>> renderHtmlEmail() {
    final ResourceBundle i18n = ResourceBundle.getBundle("localization/auth.com_jalretia_module_auth", userLocale, new UTF8Control());
    final VelocityContext velocityContext = new VelocityContext();
    final String warningLabel = i18n.getString(WARNING_LABEL_PROP_KEY);
    final String remainingCodesLabel = i18n.getString(REMAINING_CODES_LABEL_PROP_KEY);
    // Both styled labels use the same amber bold span, ending in a colon and a space; the
    // localized text is inserted as it stands.
    final String warningLabelHtml = String.format(
      "<span style='color: #FFC107;'><b>%s:</b></span> ",
      warningLabel
    );
    final String remainingCodesLabelHtml = String.format(
      "<span style='color: #FFC107;'><b>%s:</b></span> ",
      remainingCodesLabel
    );
    // Parsed before any image is opened, so a bad count fails before streams are created.
    final int remainingCodes = Integer.parseInt(otpInfoMap.get(REMAINING_CODES_TEMPLATE_PLACEHOLDER));
    // The capacity matches the twelve entries put below: ten fixed images plus one chosen per
    // paired slot.
    final Map<String, DataHandler> inlineFiles = new HashMap<>(12);
    // Each generated ID is used twice, as the key of its inline part and as the context value the
    // template references, which keeps each image tied to its reference.
    final String cidHeaderLogo = TeamUtils.generateMimeCID("auth_logo");
    final String cidNotificationLogo = TeamUtils.generateMimeCID("notification_logo");
    final String cidOTPLabelLogo = TeamUtils.generateMimeCID("otp_label_logo");
    final String cidPinCodeLogo = TeamUtils.generateMimeCID("pin_code_logo");
    final String cidDateLogo = TeamUtils.generateMimeCID("date_logo");
    final String cidHourLogo = TeamUtils.generateMimeCID("hour_logo");
    final String cidIPLogo = TeamUtils.generateMimeCID("internet_protocol_logo");
    final String cidDomainLogo = TeamUtils.generateMimeCID("domain_logo");
    final String cidBrowserLogo = TeamUtils.generateMimeCID("browser_logo");
    final String cidInfoLogo = TeamUtils.generateMimeCID("info_logo");
    final String cidJalretiaLogo = TeamUtils.generateMimeCID("jalretia_logo");
    final String cidRemainingCodesLogo = TeamUtils.generateMimeCID("remaining_codes_logo");
    // The streams are neither read nor closed in this method; they pass to the data sources inside
    // the returned map.
    final InputStream headerLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + AUTH_LOGO_FILENAME);
    final InputStream notificationLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + BELL_LOGO_FILENAME);
    final InputStream otpLabelLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + TAG_LOGO_FILENAME);
    final InputStream shieldLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + SHIELD_LOGO_FILENAME);
    // Paired images are opened only when used: with remainingCodes 3 the black key and info images
    // are opened, and the yellow key and warning streams stay null.
    final InputStream yellowKeyLogoStream = remainingCodes > 1 ? null : getClass().getResourceAsStream(AUTH_IMAGES_PATH + YELLOW_KEY_FILENAME);
    final InputStream dateLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + CALENDAR_LOGO_FILENAME);
    final InputStream hourLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + CLOCK_LOGO_FILENAME);
    final InputStream ipLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + PIN_LOGO_FILENAME);
    final InputStream domainLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + GLOBE_LOGO_FILENAME);
    final InputStream browserLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + BROWSER_LOGO_FILENAME);
    final InputStream infoLogoStream = remainingCodes > 1 ? getClass().getResourceAsStream(AUTH_IMAGES_PATH + INFO_LOGO_FILENAME) : null;
    final InputStream jalretiaLogoStream = getClass().getResourceAsStream(AUTH_IMAGES_PATH + JALRETIA_LOGO_FILENAME);
    final InputStream blackKeyLogoStream = remainingCodes > 1 ? getClass().getResourceAsStream(AUTH_IMAGES_PATH + BLACK_KEY_LOGO_FILENAME) : null;
    final InputStream warningLogoStream = remainingCodes > 1 ? null : getClass().getResourceAsStream(AUTH_IMAGES_PATH + WARNING_LOGO_FILENAME);
    inlineFiles.put(cidHeaderLogo, new DataHandler(new MimeInputStreamDataSource(headerLogoStream, AUTH_LOGO_FILENAME)));
    inlineFiles.put(cidNotificationLogo, new DataHandler(new MimeInputStreamDataSource(notificationLogoStream, BELL_LOGO_FILENAME)));
    inlineFiles.put(cidOTPLabelLogo, new DataHandler(new MimeInputStreamDataSource(otpLabelLogoStream, TAG_LOGO_FILENAME)));
    inlineFiles.put(cidDateLogo, new DataHandler(new MimeInputStreamDataSource(dateLogoStream, CALENDAR_LOGO_FILENAME)));
    inlineFiles.put(cidHourLogo, new DataHandler(new MimeInputStreamDataSource(hourLogoStream, CLOCK_LOGO_FILENAME)));
    inlineFiles.put(cidIPLogo, new DataHandler(new MimeInputStreamDataSource(ipLogoStream, PIN_LOGO_FILENAME)));
    inlineFiles.put(cidDomainLogo, new DataHandler(new MimeInputStreamDataSource(domainLogoStream, GLOBE_LOGO_FILENAME)));
    inlineFiles.put(cidBrowserLogo, new DataHandler(new MimeInputStreamDataSource(browserLogoStream, BROWSER_LOGO_FILENAME)));
    inlineFiles.put(cidJalretiaLogo, new DataHandler(new MimeInputStreamDataSource(jalretiaLogoStream, JALRETIA_LOGO_FILENAME)));
    // These conditions must match those that opened the paired streams, or a null stream would be
    // wrapped in place of the chosen image.
    inlineFiles.put(
      cidRemainingCodesLogo,
      new DataHandler(new MimeInputStreamDataSource(
        remainingCodes > 1 ? blackKeyLogoStream : yellowKeyLogoStream,
        remainingCodes > 1 ? BLACK_KEY_LOGO_FILENAME : YELLOW_KEY_FILENAME
      ))
    );
    // The pin code slot shows the shield image.
    inlineFiles.put(cidPinCodeLogo, new DataHandler(new MimeInputStreamDataSource(shieldLogoStream, SHIELD_LOGO_FILENAME)));
    inlineFiles.put(
      cidInfoLogo,
      new DataHandler(new MimeInputStreamDataSource(
        remainingCodes > 1 ? infoLogoStream : warningLogoStream,
        remainingCodes > 1 ? INFO_LOGO_FILENAME : WARNING_LOGO_FILENAME
      ))
    );
    // Shared variables are set here, before the content IDs and the branch-specific overrides
    // below.
    populateContext(i18n, velocityContext);
    velocityContext.put(IP_LOGO_PLACEHOLDER, cidIPLogo);
    velocityContext.put(HEADER_LOGO_PLACEHOLDER, cidHeaderLogo);
    velocityContext.put(NOTIFICATION_LOGO_PLACEHOLDER, cidNotificationLogo);
    velocityContext.put(PIN_CODE_LOGO_PLACEHOLDER, cidPinCodeLogo);
    velocityContext.put(DATE_LOGO_PLACEHOLDER, cidDateLogo);
    velocityContext.put(HOUR_LOGO_PLACEHOLDER, cidHourLogo);
    velocityContext.put(DOMAIN_LOGO_PLACEHOLDER, cidDomainLogo);
    velocityContext.put(BROWSER_LOGO_PLACEHOLDER, cidBrowserLogo);
    velocityContext.put(INFO_LOGO_PLACEHOLDER, cidInfoLogo);
    velocityContext.put(JALRETIA_LOGO_PLACEHOLDER, cidJalretiaLogo);
    velocityContext.put(REMAINING_CODES_LOGO_PLACEHOLDER, cidRemainingCodesLogo);
    velocityContext.put(OTP_LOGO_PLACEHOLDER, cidOTPLabelLogo);
    // Localized anchor text for the documentation link.
    final String documentation = i18n.getString(DOCUMENTATION_PROP_KEY);
    String infoMessage = "";
    // The anchor begins with its own space, so it can be appended straight after the message text.
    final String documentationHtmlLink = " <a href='" + JALRETIA_AUTH_DOC_LINK + "' target='_blank'>" + documentation + "</a>";
    // More than one code gives the plain info message; otherwise the label is replaced with its
    // styled form and the message is the none-left text for exactly zero, or the general warning
    // text for one or a negative count.
    if (remainingCodes > 1) {
      infoMessage = i18n.getString(OTP_INFO_MESSAGE_PROP_KEY);
    } else {
      velocityContext.put(REMAINING_CODES_LABEL_TEMPLATE_PLACEHOLDER, remainingCodesLabelHtml);
      infoMessage = i18n.getString(remainingCodes == 0 ? STATIC_OTP_CODES_NONE_LEFT_PROP_KEY : STATIC_OTP_EMAIL_WARNING_PROP_KEY);
    }
    // Example for one code or fewer: the styled warning label (ending in a space), the message, a
    // space, then the anchor with its leading space. With more codes there is no label, and the
    // message is followed by two spaces before the anchor.
    velocityContext.put(
      INFO_MESSAGE_TEMPLATE_PLACEHOLDER,
      remainingCodes <= 1 ? String.format("%s%s %s", warningLabelHtml, infoMessage, documentationHtmlLink) : String.format(
        "%s %s",
        infoMessage,
        documentationHtmlLink
      )
    );
    final StringWriter emailContentStringWriter = new StringWriter();
    // As in the text path, a missing HTML template fails at once with NullPointerException.
    final InputStreamReader templateReader =
      new InputStreamReader(Objects.requireNonNull(getClass().getResourceAsStream(AUTH_HTML_EMAIL_PATH.concat(HTML_EMAIL_FILENAME))));
    try {
      // The reader is closed in the finally block even when evaluation throws.
      Velocity.evaluate(velocityContext, emailContentStringWriter, AUTH_HTML_EMAIL_PATH.concat(HTML_EMAIL_FILENAME), templateReader);
    } finally {
      ZEUtils.closeQuietly(templateReader);
    }
    // The caller receives the rendered HTML together with the inline parts whose IDs the template
    // references.
    return new Pair<>(emailContentStringWriter.toString(), inlineFiles);
  }
}
