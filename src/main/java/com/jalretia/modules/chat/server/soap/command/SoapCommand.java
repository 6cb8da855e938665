/*
 * Base of every SOAP command: it keeps the sender and the raw parameter map, and gives subclasses
 * checked lookups for building their operations. A subclass reads and validates its parameters
 * inside createOperationList, which callers invoke to get the operations. Required lookups throw
 * the checked parameter exceptions instead of returning null.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;

import java.util.List;
import java.util.Map;

/**
 * One request of a SOAP client, with its parameters; it gives the operations that carry it out.
 */
public abstract class SoapCommand
{
  protected final SpecificAddress     mSenderAddress;
  protected final Map<String, String> mParameterMap;

  public SoapCommand(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    mSenderAddress = senderAddress;
    mParameterMap = parameters;
  }

  public SpecificAddress getSenderAddress()
  {
    return mSenderAddress;
  }

  /**
   * The address the request is for, from its "target_address" parameter.
   */
  public SpecificAddress getTargetAddress() throws MissingParameterException, InvalidParameterException
  {
    String target = getParameter("target_address");
    // A value with a space is refused, e.g. "a b@x" gives InvalidParameterException; an absent or
    // empty value has already failed in getParameter with MissingParameterException.
    if( target.contains(" ") )
    {
      throw new InvalidParameterException("target_address", target);
    }
    return new SpecificAddress(target);
  }

  protected String getParameter(String name) throws MissingParameterException
  {
    String value = mParameterMap.get(name);
    // Empty text is treated like an absent key, so a required parameter never comes back empty.
    if( value == null || value.isEmpty() )
    {
      throw new MissingParameterException(name);
    }
    return value;
  }

  /**
   * Parameter errors surface here, before any operation exists, because subclasses validate while
   * building the list.
   */
  public abstract List<ChatOperation> createOperationList()
    throws MissingParameterException, InvalidParameterException, ChatException;
}
