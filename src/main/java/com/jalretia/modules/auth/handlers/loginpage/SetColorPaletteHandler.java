/*
 * Updates the login-page color palette, either globally or for one domain, from optional "primary"
 * and "secondary" hex color parameters. handle loads the stored palette for the chosen scope and
 * passes it to buildNewPalette. That method deep-copies it, validates each color that is present
 * and writes it into the copy. The copy is persisted only when it differs from the stored palette;
 * invalid input or an unknown domain returns a failed response and leaves stored config untouched.
 */
package com.jalretia.modules.auth.handlers.loginpage;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DeepCopy;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetColorPaletteHandler extends ZEPAPIHandler {

    /**
     * Accepts exactly 6 or 3 hex digits with no leading '#', e.g. "FFaa00" or "fa0"; "12345" and
     * "#fff" are rejected.
     */
    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    private final Provisioning provisioning;
    private final ConfigProvider configProvider;

    @Inject
    public SetColorPaletteHandler(ConfigProvider configProvider, Provisioning provisioning) {
        this.configProvider = configProvider;
        this.provisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        Domain domain = null;
        Container currentColorPalette;
        // An unknown scope throws before anything is read or written; domain stays null for the
        // global scope and is only used in the matching domain branch below.
        switch (context.getParameter("setColorPaletteClass")) {
            case "global":
                currentColorPalette = configProvider.getGlobalConfig().getLoginPageColorPalette();
                break;
            case "domain":
                String domainName = context.getParameter("domain");
                domain = ZEUtils.getDomainByNameOrId(provisioning, domainName);
                if (Objects.isNull(domain)) {
                    resp.setOk(false).json().put("error", String.format("Invalid domain name '%s'", domainName));
                    return resp;
                }
                currentColorPalette = configProvider.getDomainConfig().getLoginPageColorPalette(domain);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // A non-null left side means validation failed, and that error response is returned as is.
        Pair<ZEPAPIResponse, Container> pair = buildNewPalette(context, currentColorPalette);
        if(Objects.nonNull(pair.getLeft())){
            return pair.getLeft();
        }

        Container newColorPalette = pair.getRight();
        // If no color parameter is given, the copy is unchanged and nothing is written.
        if (currentColorPalette.equals(newColorPalette)) {
            return resp.setOk().setMessage("Nothing to do");
        }

        // The scope is read again here and must select the same branch as above, so domain is
        // non-null in the domain case.
        switch (context.getParameter("setColorPaletteClass")) {
            case "global":
                configProvider.getGlobalConfig().setLoginPageColorPalette(newColorPalette);
                break;
            case "domain":
                configProvider.getDomainConfig().setLoginPageColorPalette(domain, newColorPalette);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return resp.setOk().setMessage("ok");
    }

    /**
     * Returns either an error response with no palette, or no response with the updated copy.
     */
    private Pair<ZEPAPIResponse, Container> buildNewPalette(ZEPAPIContext context, Container oldPalette) throws KeyNotFoundError {
        // Works on a copy so the stored palette stays available for the change check in handle.
        Container newPalette = DeepCopy.cloneContainer(oldPalette);
        Optional<ZEPAPIResponse> response = addColorIfPresent(context, PRIMARY, newPalette);
        // Secondary is only checked when primary is absent or valid, so an invalid primary is the
        // error reported even if secondary is also bad.
        if (!response.isPresent()) {
            response = addColorIfPresent(context, SECONDARY, newPalette);
        }
        return response.map(papiResponse -> Pair.<ZEPAPIResponse, Container>of(papiResponse, null)).orElseGet(() -> Pair.of(null, newPalette));
    }

    private Optional<ZEPAPIResponse> addColorIfPresent(ZEPAPIContext context, String key, Container newPalette) throws KeyNotFoundError {
        Optional<ZEPAPIResponse> response = Optional.empty();
        if (context.containsParameter(key)) {
            // Only one leading '#' is stripped, so "#FFaa00" becomes "FFaa00" but "##fff" stays
            // "#fff" and fails the check.
            String color = StringUtils.removeStart(context.getParameter(key), "#");
            if (checkColor(color)) {
                newPalette.putString(key, color);
            } else {
                // The palette is left untouched for this key; a valid primary already written to
                // the copy is discarded because the caller never persists it.
                response = Optional.of(buildInvalidColorResponse(color));
            }
        }
        return response;
    }

    private boolean checkColor(String hexColor) {
        Matcher matcher = HEXADECIMAL_PATTERN.matcher(hexColor);
        return matcher.matches();
    }

    /**
     * Failed response carrying the stripped color text under "error".
     */
    private ZEPAPIResponse buildInvalidColorResponse(String invalidColor) {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        resp.setOk(false).json().put("error", String.format("Invalid hexadecimal color '%s'", invalidColor));
        return resp;
    }
}
