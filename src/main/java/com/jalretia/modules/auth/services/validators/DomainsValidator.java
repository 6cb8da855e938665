package com.jalretia.modules.auth.services.validators;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Domain;

/**
 * Finds the domains whose login links cannot be built because they lack a public service
 * hostname, and words the notification about them.
 */
public class DomainsValidator {

  public static final String SUBJECT = "Domains without public service hostname";

  /**
   * A domain is reported when its notification is enabled and it has no public hostname.
   */
  public boolean isInvalidDomainToNotify(DomainConfig domainConfig, Domain domain) {
    return Boolean.TRUE.equals(domainConfig.isAuthMissingPublicServiceHostnameNotificationEnabled(domain))
        && StringUtils.isBlank(domain.getPublicHostname());
  }

  /**
   * Nothing to send when no domain is invalid. The list may hold fewer domains than counted; the
   * text then says so.
   */
  public Optional<Notification> computeNotification(List<Domain> invalidDomains, boolean complete,
      long invalidDomainsCount) {
    if (invalidDomainsCount == 0) {
      return Optional.empty();
    }
    final StringBuilder text = new StringBuilder(String.format(
        "%d domains have no public service hostname set, so the links of the login page, SAML "
            + "and anonymous access cannot be built for them:\n",
        invalidDomainsCount));
    text.append(invalidDomains.stream().map(Domain::getName).collect(Collectors.joining("\n")));
    if (!complete || invalidDomains.size() < invalidDomainsCount) {
      text.append(String.format("\n... and %d more", invalidDomainsCount - invalidDomains.size()));
    }
    return Optional.of(new ZESimpleNotification(
        NotificationGroup.AUTH,
        SUBJECT,
        text.toString(),
        SeverityLevel.WARNING,
        null,
        Collections.emptySet()
    ));
  }
}
