package com.jalretia.modules.chat.server.parsing;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.address.SpecificAddress;

import io.netty.channel.Channel;

import java.util.Map;

import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Creates the parser of one SOAP request of the chat, with its sender, parameters and response.
 */
public interface ZxSoapParserFactory
{
  ZxSoapParser create(
    @Assisted("senderAddress") Optional<SpecificAddress> sender,
    @Assisted("zimbraContext") Optional<ZimbraContext> zimbraContext,
    @Assisted("channel") Optional<Channel> channel,
    @Assisted("parameterMap") Map<String, String> parameterMap,
    @Assisted("soapResponse") SoapResponse soapResponse
  );
}
