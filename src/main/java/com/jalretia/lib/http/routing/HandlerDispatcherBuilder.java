/*
 * Builds dispatchers without mutation: each mount, collector or orElse call copies the current
 * routes, appends a route or swaps the default, and passes the result to the subclass's create to
 * make a new H. The receiver stays unchanged. Routes keep the order they were added, so an earlier
 * matching route wins over a later one. mount binds a path that must match exactly. add returns a
 * collector whose handler matches the given segments followed by any remainder.
 */
package com.jalretia.lib.http.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class HandlerDispatcherBuilder<A extends HandlerRequest<A>,B,H extends Handler<A,B>>
   extends HandlerDispatcher<A,B> implements Handler<A,B>{

   public HandlerDispatcherBuilder(
      List<? extends HandlerRoute<A,B>> handlerRoutes,
      Handler<A,B> defaultResponse
   ){
      super(handlerRoutes, defaultResponse);
   }

   protected HandlerDispatcherBuilder(
      HandlerDispatcherBuilder<A,B,H> pathApiHandler
   ){
      // Shares the other builder's route list and default handler.
      this(pathApiHandler.getRoutes(), pathApiHandler.getDefaultHandler());
   }

   protected abstract H create(
      List<? extends HandlerRoute<A,B>> routes,
      Handler<A,B> defaultHandler
   );

   private H add(
      HandlerRoute<A,B>  newRoute
   ){
      // Copies before appending so the receiver's route list is left untouched.
      List<HandlerRoute<A,B>> newRoutes = new ArrayList<>(getRoutes());
      newRoutes.add(newRoute);
      return create(newRoutes, getDefaultHandler());
   }

   public H mount(
      HandlerMethod method,
      String path,
      Handler<A,B> handler
   ){
      return add(PathHandlerRoute.matchPathMethod(path, Optional.of(method),handler));
   }

   /**
    * Binds the handler to all methods.
    */
   public H mount(
      String path,
      Handler<A,B> handler
   ){
      return add(PathHandlerRoute.matchPathMethod(path, Optional.empty(),handler));
   }

   public H mount(
      HandlerMethod method,
      String path,
      MatchPathHandler<A,B, Map<String,String>> handler
   ){
      return add(PathHandlerRoute.matchPathMethod(path, Optional.of(method),handler));
   }

   /**
    * Binds the handler to all methods.
    */
   public H mount(
      String path,
      MatchPathHandler<A,B, Map<String,String>> handler
   ){
      return add(PathHandlerRoute.matchPathMethod(path, Optional.empty(),handler));
   }

   public HandlerCollector<A,B,H> add(
      String ... path
   ){
      // Each argument is one segment and is not split on slashes. Example: add("api", "v1") with a
      // handler matches /api/v1 and /api/v1/users, and the handler receives the request with its
      // path trimmed to what follows api/v1.
      return createCollector(Optional.empty(),Arrays.asList(path));
   }

   public HandlerCollector<A,B,H> add(
      HandlerMethod method,
      String ... path
   ){
      return createCollector(Optional.of(method),Arrays.asList(path));
   }

   private static <T> List<T> append(List<T> list, T item){
      List<T> res = new ArrayList<>(list);
      res.add(item);
      return res;
   }

   private HandlerCollector<A,B,H> createCollector(
      Optional<HandlerMethod> handlerMethod,
      List<String> path
   ){
      return new HandlerCollector<A,B,H>() {
         @Override
         public H apply(Handler<A, B> handler) {
            return add(PathHandlerRoute.matchPathMethod(
               append(path,"*"),handlerMethod, handler
            ));
         }

         @Override
         public H apply(MatchPathHandler<A, B, Map<String, String>> handler) {
            return add(PathHandlerRoute.matchPathMethod(
               append(path,"*"),handlerMethod, handler
            ));
         }
      };
   }

   public H orElse(
      Handler<A,B> fallback
   ){
      // Replaces the default handler and keeps every route.
      return create(getRoutes(), fallback);
   }
}
