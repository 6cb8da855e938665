/*
 * Declares how a Container is turned back into a typed Containerable, failing with
 * ContainerDecoderException, plus two shared error messages.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ContainerDecoderException;

public interface ContainerDecoder<T extends Containerable> extends Containerable
{
  T decode (Container container) throws ContainerDecoderException;
  
  interface Error
  {
    String WRONG_DECODING = "The container is not the type requested for the conversion.";
    String NO_TYPE_ALLOWED = "The container type is not one of the allowed ones.";
  }
}
