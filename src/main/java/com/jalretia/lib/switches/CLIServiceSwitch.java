package com.jalretia.lib.switches;

/**
 * Marker type for switches used by the CLI; of() adds the marker without changing behaviour.
 */
public interface CLIServiceSwitch extends ServiceSwitch {

  /**
   * Wrap a {@link ServiceSwitch} into a new {@link CLIServiceSwitch}.
   *
   * @param serviceSwitch the service switch to adapt.
   * @return the wrapped {@link ServiceSwitch}.
   */
  static CLIServiceSwitch of(final ServiceSwitch serviceSwitch) {
    return new CLIServiceSwitchImpl(serviceSwitch);
  }

}
