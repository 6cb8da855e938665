package com.jalretia.modules.chat.v3.email;

import java.util.Map;

import javax.activation.DataHandler;

import org.openzal.zal.Pair;

/**
 * An email ready to send: its plain text body, and its HTML body with the files it embeds, keyed
 * by the content id the HTML refers to.
 */
public interface Email
{
  String renderTextEmail();

  Pair<String, Map<String, DataHandler>> renderHtmlEmail();
}
