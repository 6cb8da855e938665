/*
 * Turns a parsed Command into an Action by passing the injected BasicCommandInterpreter to the
 * command's own create method, so each command type picks its builder.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.commands.Command;

public class Assembler {

  private final BasicCommandInterpreter mBasicCommandInterpreter;

  @Inject
  public Assembler(
      BasicCommandInterpreter aBasicCommandInterpreter
  )
  {
    mBasicCommandInterpreter = aBasicCommandInterpreter;
  }

  public Action createAction( Command aCommand )
  {
    return aCommand.create( mBasicCommandInterpreter );
  }

}
