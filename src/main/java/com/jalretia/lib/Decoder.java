package com.jalretia.lib;

public interface Decoder<A> {

  /**
   * Decode an object
   *
   * @param container to decode
   * @return the decoded object
   */
  Try<A> decode(Container container);

  default Try<A> decode(String json) {
    return Try.of(() -> ZEUtils.buildContainer(json))
        .flatMap(this::decode);
  }
}
