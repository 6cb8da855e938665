/*
 * Builds localized team emails, each a single message with the conversation name filled in, an
 * optional join link, and a footer. Four public factory methods differ only in the message key and
 * whether a link is passed. Each returns a TeamEmail that keeps the locale, key, name and link.
 * The resource bundle is read only when a body is rendered, and the plain text and HTML renderers
 * assemble the same three parts.
 */
package com.jalretia.modules.chat.v3.email;

import com.jalretia.lib.UTF8Control;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.activation.DataHandler;

import org.apache.commons.text.StringEscapeUtils;
import org.openzal.zal.Pair;

/**
 * Builds the team emails in the language of their reader. The texts come from the team
 * localization bundle; the conversation name and the link are filled in.
 */
public class TeamEmailFactory
{
  /**
   * Base name of the resource bundle. It is resolved per locale with the usual ResourceBundle
   * fallback to parent locales.
   */
  public static final String BUNDLE = "localization/team.com_jalretia_module_chat_v3";

  /**
   * Space invites and space kicks pass a null link, so their bodies have no join line or anchor.
   */
  public Email createSpaceInviteEmail(Locale locale, String spaceName)
  {
    return new TeamEmail(locale, "email_space_invite", spaceName, null);
  }

  public Email createKickFromSpaceEmail(Locale locale, String spaceName)
  {
    return new TeamEmail(locale, "email_space_kick", spaceName, null);
  }

  public Email createInstantMeetingInviteEmail(Locale locale, String meetingName, String link)
  {
    return new TeamEmail(locale, "email_instant_meeting_invite", meetingName, link);
  }

  public Email createMeetingRoomInviteEmail(Locale locale, String meetingName, String link)
  {
    return new TeamEmail(locale, "email_meeting_room_invite", meetingName, link);
  }

  /**
   * One localized message, "{0}" standing for the conversation name, then the link when there is
   * one, then the generated-by footer.
   */
  private static class TeamEmail implements Email
  {
    private final Locale mLocale;
    private final String mMessageKey;
    private final String mConversationName;
    private final String mLink;

    TeamEmail(Locale locale, String messageKey, String conversationName, String link)
    {
      mLocale = locale;
      mMessageKey = messageKey;
      mConversationName = conversationName;
      mLink = link;
    }

    /**
     * Loads the bundle through UTF8Control on every render, so each of the two renderers does its
     * own lookup. A missing key makes getString throw MissingResourceException.
     */
    private ResourceBundle messages()
    {
      return ResourceBundle.getBundle(BUNDLE, mLocale, new UTF8Control());
    }

    @Override
    public String renderTextEmail()
    {
      final ResourceBundle messages = messages();
      // The "{0}" placeholder is replaced as a literal string, not through MessageFormat, so every
      // occurrence is replaced and quotes or other braces stay as written. A null conversation
      // name makes String.replace throw NullPointerException. For example, "Invited to {0}" with
      // "Design" gives "Invited to Design".
      final StringBuilder text = new StringBuilder(messages.getString(mMessageKey).replace("{0}", mConversationName));
      if( mLink != null )
      {
        text.append("\n\n").append(messages.getString("email_join")).append(": ").append(mLink);
      }
      // A blank line and a dashed rule separate the body from the generated-by footer.
      text.append("\n\n-----------------------------------------\n").append(messages.getString("email_generated"));
      return text.toString();
    }

    @Override
    public Pair<String, Map<String, DataHandler>> renderHtmlEmail()
    {
      final ResourceBundle messages = messages();
      // The message is escaped after the name is substituted, so HTML characters in both the
      // bundle text and the conversation name become entities.
      final StringBuilder html = new StringBuilder("<html><body><p>")
        .append(StringEscapeUtils.escapeHtml4(messages.getString(mMessageKey).replace("{0}", mConversationName)))
        .append("</p>");
      if( mLink != null )
      {
        // Escaping the link keeps a quote inside it from ending the href attribute early.
        html.append("<p><a href=\"").append(StringEscapeUtils.escapeHtml4(mLink)).append("\">")
            .append(StringEscapeUtils.escapeHtml4(messages.getString("email_join"))).append("</a></p>");
      }
      html.append("<p><small>").append(StringEscapeUtils.escapeHtml4(messages.getString("email_generated")))
          .append("</small></p></body></html>");
      // No inline attachments, so the content-id map is empty.
      return new Pair<>(html.toString(), Collections.emptyMap());
    }
  }
}
