/*
 * Holds the names to resolve and optional resolution settings, and sends itself to the
 * interpreter's ResolveRecipients overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;

import java.util.List;

/**
 * A ResolveRecipients request.
 */
public class ResolveRecipientsCommand implements Command
{
  /**
   * Stored as given, without copying, and not wrapped in an Optional.
   */
  private final List<String> mTo;
  private final Optional<ResolveRecipientsOptions> mOptions;

  public ResolveRecipientsCommand(
    List<String> to,
    Optional<ResolveRecipientsOptions> options
  )
  {
    mTo = to;
    mOptions = options;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<String> getTo()
  {
    return mTo;
  }

  public Optional<ResolveRecipientsOptions> getOptions()
  {
    return mOptions;
  }
}
