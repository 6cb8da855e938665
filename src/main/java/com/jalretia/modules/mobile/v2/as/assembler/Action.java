/*
 * A unit of response work that writes its output through the given writer and encoder.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

public interface Action {

  void execute( AsWriter aWbxml, Encoder aEncoder ) throws Exception;
}
