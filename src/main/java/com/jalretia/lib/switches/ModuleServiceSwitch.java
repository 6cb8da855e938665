package com.jalretia.lib.switches;

/**
 * The switch of a whole module; it behaves as the switch it wraps.
 */
public class ModuleServiceSwitch extends DelegateServiceSwitch {

  public ModuleServiceSwitch(final ServiceSwitch delegate) {
    super(delegate);
  }
}
