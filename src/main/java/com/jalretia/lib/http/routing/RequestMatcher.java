/*
 * Tests a request against a method and a path and, on success, returns the request rewritten for
 * the next stage paired with the value parsed from it. matchPathMethod builds the path parser with
 * PathExpr and lets create strip the leading pattern segments, so a prefix route passes on only
 * the rest of the path.
 */
package com.jalretia.lib.http.routing;

import com.jalretia.lib.ZEUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openzal.zal.Pair;

public interface RequestMatcher<A,B> {
   Optional<Pair<A,B>> match(A request);

   public static <
      A extends HandlerRequest<A>
   > RequestMatcher<A, Map<String,String>> matchPathMethod(
      String path,
      Optional<HandlerMethod> method
   ){
      return matchPathMethod(PathExpr.splitSegments(path), method);
   }

   public static <
      A extends HandlerRequest<A>
   > RequestMatcher<A, Map<String,String>> matchPathMethod(
      List<String> path,
      Optional<HandlerMethod> method
   ){
      final int size = path.size();
      // Example: [api, v1, *] gives 2, so /api/v1/users is passed on as [users]; without "*" the
      // request path must equal the pattern length, and nothing is left after stripping.
      final int pathSize = size > 0 && path.get(size -1).equals("*") ? size -1 : size;

      return create(
         method,
         pathSize,
         PathExpr.pathExpression(
            path
         ).compose((A a) -> a.getPath())
      );
   }

   public static <A extends HandlerRequest<A>,B> RequestMatcher<A,B> create(
      Optional<HandlerMethod> method,
      int skip,
      Function<A, Optional<B>> parser
   ){
      return (A req) -> {
         // An empty method accepts every request method.
         final boolean matchMethod = method.map(m -> m.equals(req.getMethod()))
            .orElse(true);

         if( !matchMethod ){
            return Optional.empty();
         }

         return parser
            .apply(req)
            .map(mp ->
               new Pair(
                  req.withPath(req.getPath().subList(skip, req.getPath().size())),
                  mp
               )
            );
      };
   }

   /**
    * Requires the path to begin with a literal prefix, then parses the request with that prefix
    * already removed and passes that request on, whereas the other create parses the full path.
    */
   public static <A extends HandlerRequest<A>,B> RequestMatcher<A,B> create(
      Optional<HandlerMethod> method,
      List<String> prefix,
      Function<A, Optional<B>> parser
   ){
      return (A req) -> {
         final boolean matchMethod = method.map(m -> m.equals(req.getMethod()))
            .orElse(true);

         if( !matchMethod ){
            return Optional.empty();
         }

         final List<String> reqPath = req.getPath();

         if( ZEUtils.startsWith(reqPath,prefix) ){
            A req1 = req.withPath(reqPath.subList(prefix.size(), reqPath.size()));
            return parser
               .apply(req1)
               .map(mp ->
                  new Pair(
                     req1,
                     mp
                  )
               );

         }else {
            return Optional.empty();
         }
      };
   }
}
