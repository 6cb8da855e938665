/*
 * Configures the HA module: its switches, its HSQLDB replica data accessor and its public API
 * populator, a JSON encoder and decoder for each of four auth entities, and, for each of the two
 * auth command types, a user id retriever and a SendKafkaAuthCommandNotifier. The replica consumer
 * and producer factories and the init-replica and promote-accounts operation factories are
 * generated by assisted injection.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.ha.HAModuleSwitches;
import com.jalretia.modules.ha.HAModuleSwitchesImpl;
import com.jalretia.modules.ha.HAReplicaConsumerFactory;
import com.jalretia.modules.ha.HAReplicaProducerFactory;
import com.jalretia.modules.ha.HsqlDbReplicaDataAccessor;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.ha.auth.CredentialCommandUserIdRetriever;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.SendKafkaAuthCommandNotifier;
import com.jalretia.modules.ha.auth.TrustedDeviceCommandUserIdRetriever;
import com.jalretia.modules.ha.auth.UserIdRetriever;
import com.jalretia.modules.ha.auth.codec.CredentialCommandEncoder;
import com.jalretia.modules.ha.auth.codec.CredentialCodec;
import com.jalretia.modules.ha.auth.codec.OtpTableRecordCodec;
import com.jalretia.modules.ha.auth.codec.StaticOtpCodeTableCodec;
import com.jalretia.modules.ha.auth.codec.TokenCodec;
import com.jalretia.modules.ha.auth.codec.TrustedDeviceCommandEncoder;
import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;
import com.jalretia.modules.ha.auth.repo.AuthCommandNotifier;
import com.jalretia.modules.ha.operation.InitReplicaOperationFactory;
import com.jalretia.modules.ha.operation.PromoteAccountsOperationFactory;
import com.jalretia.modules.ha.papi.HAPapiHandlerPopulator;
import com.jalretia.modules.ha.papi.HAPapiHandlerPopulatorImpl;

/**
 * The bindings of the HA module: its interfaces to its classes, its factories, and the codecs of
 * the auth entities that the codecs of the auth commands nest.
 */
public class HABindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(HAModuleSwitches.class).to(HAModuleSwitchesImpl.class);
    bind(ReplicaDataAccessor.class).to(HsqlDbReplicaDataAccessor.class);
    bind(HAPapiHandlerPopulator.class).to(HAPapiHandlerPopulatorImpl.class);
    // TypeLiteral keeps the type argument that erasure would drop, so JsonEncoder<Credential> and
    // JsonEncoder<Token> are separate keys. Each entity's nested Encoder and Decoder classes serve
    // them, and a JsonEncoder for an entity not listed here has no binding.
    bind(new TypeLiteral<JsonEncoder<Credential>>() {}).to(CredentialCodec.Encoder.class);
    bind(new TypeLiteral<JsonDecoder<Credential>>() {}).to(CredentialCodec.Decoder.class);
    bind(new TypeLiteral<JsonEncoder<Token>>() {}).to(TokenCodec.Encoder.class);
    bind(new TypeLiteral<JsonDecoder<Token>>() {}).to(TokenCodec.Decoder.class);
    bind(new TypeLiteral<JsonEncoder<OtpTableRecord>>() {}).to(OtpTableRecordCodec.Encoder.class);
    bind(new TypeLiteral<JsonDecoder<OtpTableRecord>>() {}).to(OtpTableRecordCodec.Decoder.class);
    bind(new TypeLiteral<JsonEncoder<StaticOtpCodeTable>>() {}).to(StaticOtpCodeTableCodec.Encoder.class);
    bind(new TypeLiteral<JsonDecoder<StaticOtpCodeTable>>() {}).to(StaticOtpCodeTableCodec.Decoder.class);
    bind(new TypeLiteral<UserIdRetriever<CredentialCommand>>() {}).to(CredentialCommandUserIdRetriever.class);
    // The target is itself a TypeLiteral, so Guice builds SendKafkaAuthCommandNotifier with its
    // type parameters fixed to CredentialCommand and CredentialCommandEncoder. Any injected
    // dependency declared in those parameters is looked up with the concrete types; for instance,
    // a UserIdRetriever of the command type resolves to the binding just above.
    bind(new TypeLiteral<AuthCommandNotifier<CredentialCommand>>() {})
      .to(new TypeLiteral<SendKafkaAuthCommandNotifier<CredentialCommand, CredentialCommandEncoder>>() {});
    bind(new TypeLiteral<UserIdRetriever<TrustedDeviceCommand>>() {}).to(TrustedDeviceCommandUserIdRetriever.class);
    // Trusted devices follow the same shape: the notifier is instantiated with
    // TrustedDeviceCommand and TrustedDeviceCommandEncoder and pairs with the retriever bound on
    // the previous line.
    bind(new TypeLiteral<AuthCommandNotifier<TrustedDeviceCommand>>() {})
      .to(new TypeLiteral<SendKafkaAuthCommandNotifier<TrustedDeviceCommand, TrustedDeviceCommandEncoder>>() {});
    install(new FactoryModuleBuilder().build(HAReplicaConsumerFactory.class));
    install(new FactoryModuleBuilder().build(HAReplicaProducerFactory.class));
    install(new FactoryModuleBuilder().build(InitReplicaOperationFactory.class));
    install(new FactoryModuleBuilder().build(PromoteAccountsOperationFactory.class));
  }
}
