/*
 * Pairs a request matcher with a handler to form a route. When the matcher accepts a request, the
 * route returns a supplier that calls the handler with the matcher's request and the matched
 * value. The static factories build the matcher from a path string or a segment list plus an
 * optional method, and they adapt plain handlers so that these ignore the path values.
 */
package com.jalretia.lib.http.routing;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class PathHandlerRoute<A extends HandlerRequest<A>,B,P> implements HandlerRoute<A,B>{
   private final RequestMatcher<A,P> matcher;
   private final MatchPathHandler<A,B,P> handler;

   public static <
      A extends HandlerRequest<A>,
      B
   > PathHandlerRoute<A,B,Map<String,String>> matchPathMethod(
      List<String> path,
      Optional<HandlerMethod> method,
      MatchPathHandler<A, B, Map<String, String>> handler
   ){
      return new PathHandlerRoute<A,B,Map<String,String>>(
         RequestMatcher.matchPathMethod(path, method),
         handler
      );
   }

   public static <
      A extends HandlerRequest<A>,
      B
   > PathHandlerRoute<A,B,Map<String,String>> matchPathMethod(
      String path,
      Optional<HandlerMethod> method,
      MatchPathHandler<A, B, Map<String, String>> handler
   ){
      return new PathHandlerRoute<A,B,Map<String,String>>(
         RequestMatcher.matchPathMethod(path, method),
         handler
      );
   }

   public static <
      A extends HandlerRequest<A>,
      B
   > PathHandlerRoute<A,B,?> matchPathMethod(
      String path,
      Optional<HandlerMethod> method,
      Handler<A, B> handler
   ){
      return new PathHandlerRoute(
         RequestMatcher.matchPathMethod(path, method),
         wrap(handler)
      );
   }

   private static <
      A extends HandlerRequest<A>,
      B
   > MatchPathHandler<A, B, Map<String, String>> wrap(
      Handler<A, B> handler
   ){
      // The captured path values are dropped; the handler still receives the request produced by
      // the matcher.
      return (req,__)-> handler.handle(req);
   }

   public static <
      A extends HandlerRequest<A>,
      B
   > PathHandlerRoute<A,B,?> matchPathMethod(
      List<String> path,
      Optional<HandlerMethod> method,
      Handler<A, B> handler
   ){
      return new PathHandlerRoute(
         RequestMatcher.matchPathMethod(path, method),
         wrap(handler)
      );
   }

   public PathHandlerRoute(
      RequestMatcher<A, P> requestMatcher,
      MatchPathHandler<A,B,P> handler
   )
   {
      this.matcher = requestMatcher;
      this.handler = handler;
   }

   @Override
   public Optional<Supplier<B>> getHandler(A req0) {
      // The handler is not called here; the supplier defers it until the dispatcher selects this
      // route.
      return matcher.match(req0).map(
         pair -> {
            final P path = pair.getSecond();
            // The matcher's request is passed on instead of the original, so a prefix route's
            // handler sees the trimmed path.
            A req = pair.getFirst();
            return () -> handler.handle(req, path);
         }
      );
   }
}
