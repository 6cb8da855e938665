/*
 * Reads and writes per-domain configuration attributes by turning each Domain into an ObjectId
 * made of ConfigType.domain and the domain's id, then delegating to the inherited Config get, set
 * and delete methods. The typed accessors each bind one attribute field from the injected
 * AttributeList, so callers never pass Attribute objects for quotas, account limits, SAML,
 * login-page branding, authentication settings, address books or mobile device messages. The
 * device-message accessors dispatch on DeviceStatus to one of two container attributes. The
 * removal helper chains a non-inherited read, an in-place edit and a write-back.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import org.openzal.zal.Domain;

public class DomainConfig extends Config {
    /**
     * Fixed config type for this class; getAttributeList filters the shared list by it and getType
     * reports it.
     */
    private static final ConfigType sType = ConfigType.domain;

    /**
     * Shared registry of attribute definitions; every typed accessor below picks its attribute
     * from one of its fields.
     */
    private final AttributeList mAttributeList;

    /**
     * Injected constructor: the accessor is handed to the Config base, and the attribute list is
     * kept for attribute lookups.
     */
    @Inject
    public DomainConfig(ConfigObjectAccessor objectAccessor, AttributeList attributeList) {
        super(objectAccessor);
        mAttributeList = attributeList;
    }

    @Override
    public List<Attribute> getAttributeList() {
        // Narrows the shared list to the attributes of type domain.
        return mAttributeList.listOfType(sType);
    }

    @Override
    public ConfigType getType() {
        return sType;
    }

    /**
     * Each of the four delegating methods builds the same ObjectId from ConfigType.domain and
     * domain.getId(), so every typed accessor in this class addresses the base call by domain id.
     */
    public <T> T getValue(Domain domain, Attribute attribute) {
        return super.getValue(new ObjectId(ConfigType.domain, domain.getId()), attribute);
    }

    /**
     * Uses the same key as getValue but calls the base's not-inherited variant; the Abq getters
     * choose between the two with their inheritance flag.
     */
    public <T> T getValueNotInherited(Domain domain, Attribute attribute) {
        return super.getValueNotInherited(new ObjectId(ConfigType.domain, domain.getId()), attribute);
    }

    public <T> void setAttribute(Domain domain, Attribute attribute, T attributeValue)
            throws InvalidValueForAttributeError {
        super.setAttribute(new ObjectId(ConfigType.domain, domain.getId()), attribute, attributeValue);
    }

    public void deleteAttribute(Domain domain, Attribute attribute)
            throws InvalidValueForAttributeError {
        super.deleteAttribute(new ObjectId(ConfigType.domain, domain.getId()), attribute);
    }

    public long getDomainMaxAccounts(Domain domain) {
        // Explicit cast, then longValue; if the value comes back null this throws
        // NullPointerException, as do the other primitive-returning getters that unbox implicitly.
        return ((Long) getValue(domain, mAttributeList.domainMaxAccounts)).longValue();
    }

    public long getMailDomainQuota(Domain domain) {
        // T is inferred as Long here and unboxed to long on return.
        return getValue(domain, mAttributeList.mailDomainQuota);
    }

    public DomainCOSMaxAccounts getDomainCOSMaxAccounts(Domain domain) {
        return getValue(domain, mAttributeList.domainCOSMaxAccounts);
    }

    public void setDomainCOSMaxAccounts(Domain domain, DomainCOSMaxAccounts attributeValue) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.domainCOSMaxAccounts, attributeValue);
    }

    public void setDomainMaxAccounts(Domain domain, Long attributeValue) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.domainMaxAccounts, attributeValue);
    }

    public void setMailDomainQuota(Domain domain, Long attributeValue) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.mailDomainQuota, attributeValue);
    }

    public long getChatGroupLimit(Domain domain) {
        return getValue(domain, mAttributeList.teamChatGroupLimit);
    }

    public SamlProperties getSamlProperties(Domain domain) {
        // The raw Container is converted by SamlProperties.fromContainer, while setSamlProperties
        // stores the Container form as given.
        return SamlProperties.fromContainer(getValue(domain, mAttributeList.samlProperties));
    }

    public void setSamlProperties(Domain domain, Container json) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.samlProperties, json);
    }

    public boolean getEnableAutoProvisioning(Domain domain) {
        return getValue(domain, mAttributeList.ssoProvisioningEnabled);
    }

    public Container getAbqMessagesQuarantined(Domain domain, boolean inheritance) {
        // A true flag reads through getValue and a false flag through getValueNotInherited; the
        // blocked-message getter below follows the same pattern.
        if (inheritance) {
            return getValue(domain, mAttributeList.mobileAbqMessageQuarantined);
        } else {
            return getValueNotInherited(domain, mAttributeList.mobileAbqMessageQuarantined);
        }
    }

    public void setAbqMessagesQuarantined(Domain domain, Container abqMessages) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.mobileAbqMessageQuarantined, abqMessages);
    }

    public Container getAbqMessagesBlocked(Domain domain, boolean inheritance) {
        if (inheritance) {
            return getValue(domain, mAttributeList.mobileAbqMessageBlocked);
        } else {
            return getValueNotInherited(domain, mAttributeList.mobileAbqMessageBlocked);
        }
    }

    public void setAbqMessagesBlocked(Domain domain , Container abqMessages) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.mobileAbqMessageBlocked, abqMessages);
    }

    public Container getAbqMessageByType(DeviceStatus deviceStatus, Domain domain, boolean inheritance) {
        // Only Blocked and Quarantined have message attributes, so any other status throws
        // UnsupportedOperationException, and a null status throws NullPointerException from the
        // switch.
        switch (deviceStatus) {
            case Blocked:
                return getAbqMessagesBlocked(domain, inheritance);
            case Quarantined:
                return getAbqMessagesQuarantined(domain, inheritance);
            default:
                throw new UnsupportedOperationException();
        }
    }

    public void setAbqMessageByType(DeviceStatus deviceStatus, Domain domain, Container abqMessages) throws InvalidValueForAttributeError {
        // Uses the same dispatch as getAbqMessageByType, mapping the status to the matching
        // setter.
        switch (deviceStatus) {
            case Blocked:
                setAbqMessagesBlocked(domain , abqMessages);
                break;
            case Quarantined:
                setAbqMessagesQuarantined(domain , abqMessages);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public void emptyAbqMessageByType(Domain domain, DeviceStatus deviceStatus) throws InvalidValueForAttributeError {
        // Deletes the whole attribute for the status rather than writing an empty Container; the
        // parameter order here is domain first, unlike the sibling methods.
        switch (deviceStatus) {
            case Blocked:
                deleteAttribute(domain, mAttributeList.mobileAbqMessageBlocked);
                break;
            case Quarantined:
                deleteAttribute(domain, mAttributeList.mobileAbqMessageQuarantined);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public boolean removeAbqMessageByType(DeviceStatus deviceStatus, Domain domain, String language) throws InvalidValueForAttributeError {
        // Reads with inheritance off, so only the container stored for this domain itself is
        // examined and later rewritten.
        Container abqMessages = getAbqMessageByType(deviceStatus , domain, false);
        // Returns false without writing anything when no container is stored or the language key
        // is absent.
        if(Objects.isNull(abqMessages) || !abqMessages.has(language)) {
            return false;
        }
        // Edits the fetched container in place and then writes it back; for example, with keys de
        // and fr, removing fr stores a container holding only de.
        abqMessages.remove(language);
        setAbqMessageByType(deviceStatus , domain, abqMessages);

        return true;
    }

    /**
     * The login-page getters below each read one attribute through getValue, and each has a
     * matching setter further down.
     */
    public String getLoginPageBackgroundImagePath(Domain domain) {
        return getValue(domain, mAttributeList.loginPageBackgroundImage);
    }

    public String getLoginPageLogoPath(Domain domain) {
        return getValue(domain, mAttributeList.loginPageLogo);
    }

    public Container getLoginPageColorPalette(Domain domain) {
        return getValue(domain, mAttributeList.loginPageColorPalette);
    }

    public String getLoginPageFavicon(Domain domain) {
        return getValue(domain, mAttributeList.loginPageFavicon);
    }

    public String getLoginPageSkinLogoAppBanner(Domain domain) {
        return getValue(domain, mAttributeList.loginPageSkinLogoAppBanner);
    }

    public String getLoginPageSkinLogoURL(Domain domain) {
        return getValue(domain, mAttributeList.loginPageSkinLogoURL);
    }

    public String getLoginPageTitle(Domain domain) {
        return getValue(domain, mAttributeList.loginPageTitle);
    }

    public void setLoginPageBackgroundImagePath(Domain domain, String path) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageBackgroundImage, path);
    }

    public void setLoginPageLogoPath(Domain domain, String path) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageLogo, path);
    }

    public void setLoginPageColorPalette(Domain domain, Container palette) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageColorPalette, palette);
    }

    /**
     * Named with a Path suffix while its getter getLoginPageFavicon is not; both use the
     * loginPageFavicon attribute.
     */
    public void setLoginPageFaviconPath(Domain domain, String path) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageFavicon, path);
    }

    public void setLoginPageSkinLogoAppBanner(Domain domain, String value) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageSkinLogoAppBanner, value);
    }

    public void setLoginPageSkinLogoURL(Domain domain, String value) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageSkinLogoURL, value);
    }

    public void setLoginPageTitle(Domain domain, String value) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.loginPageTitle, value);
    }

    public Container getPolicyForService(Domain domain, Credential.Service service) {
        // Credential.Service.getAttribute maps the service to its policy attribute; a null result
        // throws UnsupportedOperationException before any read.
        Attribute<Container> attribute = Credential.Service.getAttribute(mAttributeList, service);
        if(Objects.isNull(attribute)) {
            throw new UnsupportedOperationException();
        }
        return getValue(domain, attribute);
    }

    public void setPolicyForService(Domain domain, Credential.Service service, Container value) throws InvalidValueForAttributeError {
        // Same mapping and null check as the getter, so nothing is written for an unmapped
        // service.
        Attribute<Container> attribute = Credential.Service.getAttribute(mAttributeList, service);
        if(Objects.isNull(attribute)) {
            throw new UnsupportedOperationException();
        }
        setAttribute(domain, attribute, value);
    }

    public void setTrustedDeviceExpiration(Domain domain, Long value) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.authTrustedDeviceExpiration, value);
    }

    public Long getTrustedDeviceExpiration(Domain domain) {
        // Returns the boxed Long, so a null value reaches the caller instead of throwing.
        return getValue(domain, mAttributeList.authTrustedDeviceExpiration);
    }

    public boolean useOnlyJalretiaAuthentication(Domain domain) {
        return getValue(domain, mAttributeList.authJalretiaAuthenticationOnly);
    }

    public void setOnlyJalretiaAuthentication(Domain domain, boolean useOnlyJalretiaAuth) throws InvalidValueForAttributeError {
        // The primitive boolean is autoboxed to Boolean when passed as T.
        setAttribute(domain, mAttributeList.authJalretiaAuthenticationOnly, useOnlyJalretiaAuth);
    }

    public void setAuthSignatureCertificate(Domain domain, Container json) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.authSignatureCertificate, json);
    }

    public Container getAuthSignatureCertificate(Domain domain) {
        return getValue(domain, mAttributeList.authSignatureCertificate);
    }

    public Boolean isAuthMissingPublicServiceHostnameNotificationEnabled(Domain domain) {
        // Boxed Boolean return, so a null value is passed to the caller unchanged.
        return getValue(domain, mAttributeList.authMissingPublicServiceHostnameNotificationEnabled);
    }

    public Container getHABs(Domain domain) {
        return getValue(domain, mAttributeList.HABAdditionalAddressBook);
    }

    public void setHABs(Domain domain, Container habs) throws InvalidValueForAttributeError {
        setAttribute(domain, mAttributeList.HABAdditionalAddressBook, habs);
    }

    public void setOtpDiscrepancy(Domain domain, long discrepancy) throws InvalidValueForAttributeError {
        // The long is autoboxed to Long and goes through the same setAttribute(Domain, ...)
        // overload as the other setters.
        this.setAttribute(domain, mAttributeList.authOtpDiscrepancy, discrepancy);
    }

    public long getOtpDiscrepancy(Domain domain) {
        return getValue(domain, mAttributeList.authOtpDiscrepancy);
    }

    public void setRetryBeforeTokenInvalidation(Domain domain, long maxRetry) throws InvalidValueForAttributeError {
        this.setAttribute(domain, mAttributeList.authRetryBeforeTokenInvalidation, maxRetry);
    }

    public long getRetryBeforeTokenInvalidation(Domain domain) {
        return getValue(domain, mAttributeList.authRetryBeforeTokenInvalidation);
    }

    public void setRetryBeforeOtpInvalidation(Domain domain, long maxRetry) throws InvalidValueForAttributeError {
        this.setAttribute(domain, mAttributeList.authRetryBeforeOtpInvalidation, maxRetry);
    }

    public long getRetryBeforeOtpInvalidation(Domain domain) {
        return getValue(domain, mAttributeList.authRetryBeforeOtpInvalidation);
    }
}
