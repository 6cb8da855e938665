/*
 * Sends a request to the first route, in list order, that accepts it, and to the default handler
 * when none does. The route list and default handler are only read, never changed, so a new
 * dispatcher is built to alter them.
 */
package com.jalretia.lib.http.routing;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class HandlerDispatcher<A extends HandlerRequest<A>,B> implements Handler<A,B>{

   private final List<? extends HandlerRoute<A,B>> routes;
   private final Handler<A,B> defaultResponse;

   public HandlerDispatcher(
      List<? extends HandlerRoute<A,B>> routes,
      Handler<A,B> defaultResponse
   ){
      this.routes = routes;
      this.defaultResponse = defaultResponse;
   }

   @Override
   public B handle(A req) {
      // The chosen handler runs through the supplier only after route matching has finished.
      return getRoute(req).map(Supplier::get)
         .orElseGet(()->defaultResponse.handle(req));
   }

   private Optional<Supplier<B>> getRoute(A req){
      for (HandlerRoute<A,B> route : routes){
         Optional<Supplier<B>> res = route.getHandler(req);
         if (res.isPresent()){
            return res;
         }
      }
      return Optional.empty();
   }

   protected List<? extends HandlerRoute<A,B>> getRoutes(){
      return routes;
   }

   protected Handler<A,B> getDefaultHandler(){
      return defaultResponse;
   }
}
