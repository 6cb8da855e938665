/*
 * Checked exception raised when a Container cannot be decoded into a target class. Its message
 * names the class and includes the container dumped as pretty JSON. The target class is kept so
 * getClientDebugError can return a shorter text that leaves out the container content.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Container;

public class ContainerDecoderException extends Exception {
    private final Class<?> mClazz;

    public ContainerDecoderException(Container container, Class<?> clazz) {
      // The message is built by a static helper because instance state cannot be used before super
      // runs.
      super(generateErrorMessage(container, clazz));

        mClazz = clazz;
    }

    public ContainerDecoderException(Container container, Class<?> clazz, Throwable cause) {
        super(generateErrorMessage(container, clazz), cause);
        mClazz = clazz;
    }

  /**
   * If the cause is a missing-key or wrong-type metadata error, its message is passed through. Any
   * other cause, including none, gives "error decoding" plus the class's simple name, for example
   * "error decoding Foo".
   */
  public String getClientDebugError() {
    Throwable cause = getCause();
    if( cause instanceof MetadataKeyNotFoundError || cause instanceof MetadataKeyInvalidTypeFoundError ) {
      return cause.getMessage();
    } else {
      return "error decoding " + mClazz.getSimpleName();
    }
  }

  /**
   * The container's JSON is placed after a newline, so the message spans several lines for large
   * containers.
   */
  private static String generateErrorMessage(Container container, Class<?> clazz) {
    return "Error while decoding container to target class " + clazz.getSimpleName()+
        ". The container content is:"+
        "\n" + container.toPrettyJsonString();
  }
}
