/*
 * Routes a request to one of several handlers by the context's request parameter. The static entry
 * and entries helpers build single- or multi-key maps, the constructor merges them into one map,
 * and handle and allowDelegatedAdmin both look the command up there. An unregistered command
 * yields an error response or a refusal rather than a lookup exception.
 */
package com.jalretia.modules.auth.handlers;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DispatchCommandHandler extends ZEPAPIHandler {

  private final Map<String, ? extends ZEPAPIHandler> dispatchMap;

  public static Map<String, ZEPAPIHandler> entry(String key, ZEPAPIHandler handler) {
    Map<String, ZEPAPIHandler> res = new HashMap<>();
    res.put(key, handler);
    return res;
  }

  /**
   * Uses the handler's own key, so callers need not repeat it.
   */
  public static <T extends ZEPAPIHandler & Keyed> Map<String, ZEPAPIHandler> entry(T handler) {
    return entry(handler.getKey(), handler);
  }

  /**
   * Collectors.toMap throws IllegalStateException when two items share a key, whereas mergeAll
   * silently lets the later map win.
   */
  @SafeVarargs
  public static <T extends ZEPAPIHandler & Keyed> Map<String, T> entries(T... items) {
    return Arrays.stream(items)
        .collect(Collectors.toMap(
            item -> item.getKey(),
            Function.identity()
        ));
  }

  @SafeVarargs
  public DispatchCommandHandler(Map<String, ? extends ZEPAPIHandler> ...dispatchMap) {
    this.dispatchMap = mergeAll(dispatchMap);
  }

  /**
   * Later maps overwrite earlier ones on duplicate keys; with no arguments the result is empty, so
   * every command is unregistered.
   */
  private Map<String, ZEPAPIHandler> mergeAll(Map<String, ? extends ZEPAPIHandler>[] dispatchMap) {
    Map<String, ZEPAPIHandler> res = new HashMap<>();
    for (Map<? extends String, ? extends ZEPAPIHandler> handler : dispatchMap) {
      handler.forEach(res::put);
    }
    return res;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context) {
    try {
      // A missing request parameter and an unregistered command both deny delegated admin access.
      final String command = context.getParameter("request");
      return Optional
          .ofNullable(dispatchMap.get(command))
          .map(h -> h.allowDelegatedAdmin(context))
          .orElseGet(() -> false);
    } catch (KeyNotFoundError e) {
      return false;
    }
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // Unlike allowDelegatedAdmin, a missing request parameter is not caught here; an unregistered
    // command becomes a failed Try that fromThrowable turns into an error response.
    final String command = context.getParameter("request");
    return Try
        .fromOptional(
            Optional.ofNullable(dispatchMap.get(command))
        )
        .map(h -> h.handle(context))
        .getOrElse(this::fromThrowable);
  }

  /**
   * Builds a not-ok response whose error field holds the throwable's own JSON when it is a
   * ZxError, otherwise the JSON of a GenericError wrapping it; the second branch covers any other
   * throwable.
   */
  private ZEPAPIResponse fromThrowable(Throwable throwable) {
    ZEPAPIResponse response = new ZEPAPIResponse()
        .setOk(false);
    response.json().put(
        "error",
        Try.first(
            Try.cast(throwable, ZxError.class)
               .map(ZxError::toJSON)
            ,
            Try.cast(throwable, Throwable.class)
               .map(GenericError::new)
               .map(GenericError::toJSON)
        ).getOrThrow()
    );
    return response;
  }
}
