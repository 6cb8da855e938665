/*
 * Declares the module's Guice bindings: one singleton, four interface-to-class bindings and a
 * series of assisted-inject factories. For each factory interface given to FactoryModuleBuilder,
 * Guice builds the implementation itself. Each factory method constructs its return type, taking
 * the @Assisted constructor parameters from the method's arguments and the rest from the injector.
 * The AsWriterFactory binding also maps its AsWriter return type to WbXmlStreamWriter.
 */
package com.jalretia.modules.mobile;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.modules.mobile.ldap.ContactLDAPDataEncoderFactory;
import com.jalretia.modules.mobile.ldap.EquipmentLDAPDataEncoderFactory;
import com.jalretia.modules.mobile.ldap.GroupLDAPDataEncoderFactory;
import com.jalretia.modules.mobile.ldap.LocationLDAPDataEncoderFactory;
import com.jalretia.modules.mobile.ldap.MailboxSearchResultConverterFactory;
import com.jalretia.modules.mobile.papi.MobilePapiHandlerPopulator;
import com.jalretia.modules.mobile.papi.MobilePapiHandlerPopulatorImpl;
import com.jalretia.modules.mobile.services.LdapSocketHandlerFactory;
import com.jalretia.modules.mobile.v2.as.assembler.AssemblerFactory;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriterFactory;
import com.jalretia.modules.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SyncEncoderFactory;
import com.jalretia.modules.mobile.v2.as.encoders.commons.SyncEncoderFactoryImpl;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCacheFactory;
import com.jalretia.modules.mobile.v2.as.commands.cache.CommandCacheFactoryImpl;
import com.jalretia.modules.mobile.v2.engine.utils.Metrics;
import com.jalretia.modules.mobile.v2.engine.utils.mime.DoNothingMimeContentMergerFactory;
import com.jalretia.modules.mobile.v2.engine.utils.mime.FromAllowedChecker;
import com.jalretia.modules.mobile.v2.engine.utils.mime.MimeContentMergerFactory;

/**
 * The bindings of the mobile module: its interfaces to its classes, and the factories that build
 * per request (the assembler of a request, the writer of a response) or per connection, whose
 * objects take the request's own values through assisted injection.
 */
public class MobileGuiceModule extends AbstractModule
{
  @Override
  protected void configure()
  {
    // One Metrics instance is shared by everything this injector builds.
    bind(Metrics.class).in(Singleton.class);
    // These four bindings have no scope, so each injection point gets a new instance of the bound
    // class.
    bind(SyncEncoderFactory.class).to(SyncEncoderFactoryImpl.class);
    bind(CommandCacheFactory.class).to(CommandCacheFactoryImpl.class);
    bind(MimeContentMergerFactory.class).to(DoNothingMimeContentMergerFactory.class);
    bind(MobilePapiHandlerPopulator.class).to(MobilePapiHandlerPopulatorImpl.class);
    // Without implement, each factory method's return type must be a class Guice can construct
    // directly.
    install(new FactoryModuleBuilder().build(AssemblerFactory.class));
    // Factory methods that declare AsWriter as their return type build a WbXmlStreamWriter.
    install(new FactoryModuleBuilder().implement(AsWriter.class, WbXmlStreamWriter.class).build(AsWriterFactory.class));
    install(new FactoryModuleBuilder().build(LdapSocketHandlerFactory.class));
    install(new FactoryModuleBuilder().build(ContactLDAPDataEncoderFactory.class));
    install(new FactoryModuleBuilder().build(EquipmentLDAPDataEncoderFactory.class));
    install(new FactoryModuleBuilder().build(GroupLDAPDataEncoderFactory.class));
    install(new FactoryModuleBuilder().build(LocationLDAPDataEncoderFactory.class));
    install(new FactoryModuleBuilder().build(MailboxSearchResultConverterFactory.class));
    // The factory for FromAllowedChecker is its nested interface, generated in the same way as the
    // others.
    install(new FactoryModuleBuilder().build(FromAllowedChecker.FromAllowedCheckerFactory.class));
  }
}
