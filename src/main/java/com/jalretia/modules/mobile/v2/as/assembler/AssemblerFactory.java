/*
 * Builds an Assembler for a given Context.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.jalretia.modules.mobile.v2.as.Context;

public interface AssemblerFactory {

  Assembler create( Context aContext );
}
