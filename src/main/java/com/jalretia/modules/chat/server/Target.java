package com.jalretia.modules.chat.server;

import com.jalretia.modules.chat.server.address.ChatAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The addresses an event is for; it may be none, as for an event a session sends itself.
 */
public class Target
{
  private final List<ChatAddress> mAddresses;

  public Target()
  {
    mAddresses = Collections.emptyList();
  }

  public Target(ChatAddress address)
  {
    mAddresses = Collections.singletonList(address);
  }

  public Target(Collection<? extends ChatAddress> addresses)
  {
    mAddresses = Collections.unmodifiableList(new ArrayList<>(addresses));
  }

  public List<ChatAddress> getAddresses()
  {
    return mAddresses;
  }

  /**
   * The one address as text; "" for none.
   */
  public String toSingleAddress()
  {
    return mAddresses.isEmpty() ? "" : mAddresses.get(0).toString();
  }

  @Override
  public String toString()
  {
    return mAddresses.toString();
  }
}
