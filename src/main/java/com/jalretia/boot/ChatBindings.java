/*
 * Gives each chat interface its implementation: the HSQL-backed chat and drive database handlers,
 * the room accessor, the v3 request router and utilities, the WebRTC event listener, the Caffeine
 * conversations cache, the HSQLDB meeting repository, the video server meeting factory and the
 * cluster resolver. It also generates six assisted factories and republishes both database
 * handlers under the CustomInstanceBinding qualifier. Like the other binding modules,
 * JalretiaExtension creates it by class name and merges it into one injector.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.modules.chat.operations.MoveRoomOperationFactory;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.chat.server.parsing.ZxSoapParserFactory;
import com.jalretia.modules.chat.server.room.RoomAccessor;
import com.jalretia.modules.chat.server.room.RoomAccessorImpl;
import com.jalretia.modules.chat.services.ChatModuleSwitches;
import com.jalretia.modules.chat.services.ChatModuleSwitchesImpl;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.RequestRouterImpl;
import com.jalretia.modules.chat.v3.api.RequestUtils;
import com.jalretia.modules.chat.v3.api.RequestUtilsImpl;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;
import com.jalretia.modules.chat.v3.server.ChatServer2ServerHandlerFactory;
import com.jalretia.modules.chat.v3.server.caches.CaffeineConversationsCache;
import com.jalretia.modules.chat.v3.server.caches.ConversationsCache;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.HSQLDBMeetingRepository;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingRepository;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestinationImpl;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandlerImpl;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.WebRTCEventsListener;
import com.jalretia.modules.chat.v3.server.video.VideoServerClientFactory;
import com.jalretia.modules.chat.v3.server.video.VideoServerConnectionFactory;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeetingFactory;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeetingFactoryImpl;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.chat.v3.services.ClusterResolverImpl;
import com.jalretia.modules.chat.v3.services.ZimletCacheManagerFactory;

/**
 * The bindings of the chat module: its interfaces to its classes, and its factories. The database
 * handlers that the powerstore module's mailbox move handlers take with CustomInstanceBinding are
 * this server's own.
 */
public class ChatBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(ChatDbHandler.class).to(ChatHsqlDbHandler.class);
    bind(DriveDbHandler.class).to(DriveHsqlDbHandler.class);
    bind(RoomAccessor.class).to(RoomAccessorImpl.class);
    bind(ChatModuleSwitches.class).to(ChatModuleSwitchesImpl.class);
    bind(RequestRouter.class).to(RequestRouterImpl.class);
    bind(RequestUtils.class).to(RequestUtilsImpl.class);
    // RtcEventsListener, a v3 API interface, is served by WebRTCEventsListener from the meetings
    // infrastructure package, so code that injects the API listener is handed the meetings class.
    bind(RtcEventsListener.class).to(WebRTCEventsListener.class);
    bind(ConversationsCache.class).to(CaffeineConversationsCache.class);
    bind(MeetingRepository.class).to(HSQLDBMeetingRepository.class);
    bind(LocalServerDestination.class).to(LocalServerDestinationImpl.class);
    bind(MeetingsApplicationHandler.class).to(MeetingsApplicationHandlerImpl.class);
    // VideoServerMeetingFactory is an ordinary linked binding, not a FactoryModuleBuilder factory,
    // so its implementation class must be constructible by Guice on its own.
    bind(VideoServerMeetingFactory.class).to(VideoServerMeetingFactoryImpl.class);
    bind(ClusterResolver.class).to(ClusterResolverImpl.class);
    // The non-assisted parameters of what these factories build are resolved from the same
    // injector, so they can use the linked bindings above.
    install(new FactoryModuleBuilder().build(MoveRoomOperationFactory.class));
    install(new FactoryModuleBuilder().build(ChatServer2ServerHandlerFactory.class));
    install(new FactoryModuleBuilder().build(VideoServerClientFactory.class));
    install(new FactoryModuleBuilder().build(VideoServerConnectionFactory.class));
    install(new FactoryModuleBuilder().build(ZimletCacheManagerFactory.class));
    install(new FactoryModuleBuilder().build(ZxSoapParserFactory.class));
    // The qualified key links to the plain ChatDbHandler key, which the first line binds to
    // ChatHsqlDbHandler, so a CustomInstanceBinding ChatDbHandler also resolves to
    // ChatHsqlDbHandler. An annotation-qualified key gets no just-in-time binding, so those
    // injection points need this line.
    bind(ChatDbHandler.class).annotatedWith(CustomInstanceBinding.class).to(ChatDbHandler.class);
    // The drive handler follows the same chain: the qualified key resolves through DriveDbHandler
    // to DriveHsqlDbHandler.
    bind(DriveDbHandler.class).annotatedWith(CustomInstanceBinding.class).to(DriveDbHandler.class);
  }
}
