/*
 * Maps Credential entities to CredentialRecord rows and back, and runs jOOQ queries scoped by
 * account id for adding, listing, updating and deleting credentials. toRecord and fromRecord are
 * the only conversion points. Services are joined and split on commas, timestamps pass through
 * DateUtil, and the generated flag is stored as a small integer. Lookups, updates and deletes by
 * credential id also filter on the user id, so an id from another account matches nothing. A batch
 * of credentials is inserted inside one transaction.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.records.CredentialRecord;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.jooq.UpdateSetMoreStep;
import org.jooq.impl.DSL;

/**
 * jOOQ-backed credential storage. Services are kept comma-joined, no services (a credential for
 * every service) as NULL.
 */
@Singleton
public class CredentialRepository implements ICredentialRepository {

  private static final com.jalretia.modules.auth.database.auth.tables.Credential CREDENTIAL =
      DefaultCatalog.DEFAULT_CATALOG.AUTH.CREDENTIAL;

  private final DSLContext db;

  @Inject
  public CredentialRepository(final AuthDSLContext authDSLContext) {
    this(authDSLContext.getDslContext());
  }

  public CredentialRepository(final DSLContext db) {
    this.db = db;
  }

  private static String joinServices(Iterable<Credential.Service> services) {
    // An empty set joins to "", which is turned into NULL; two services give their names joined
    // with a comma and no spaces.
    final String joined = StringUtils.join(services.iterator(), ",");
    return StringUtils.isEmpty(joined) ? null : joined;
  }

  private CredentialRecord toRecord(String accountId, Credential credential) {
    // The argument order must follow the record's columns. An absent modified time is stored as
    // NULL, and the algorithm is stored by its enum name.
    return new CredentialRecord(
        credential.getId(),
        credential.getHash(),
        credential.getAlgorithm().name(),
        credential.getLabel(),
        accountId,
        joinServices(credential.getServices()),
        credential.isEnabled(),
        (short) credential.getPasswordGenerated().asSmallInt(),
        DateUtil.asLocalDate(credential.getCreated()),
        credential.getModified().map(DateUtil::asLocalDate).orElse(null)
    );
  }

  private Credential fromRecord(CredentialRecord record) {
    // A blank or NULL services column reads back as an empty list, matching joinServices storing
    // no services as NULL. Otherwise each comma-separated part goes through Service.fromString.
    final List<Credential.Service> services = StringUtils.isBlank(record.getServices())
        ? Collections.emptyList()
        : Arrays.stream(record.getServices().split(","))
            .map(Credential.Service::fromString)
            .collect(Collectors.toList());
    // The stored id is trimmed, so trailing spaces from the column do not reach Credential.Id. A
    // NULL modified time becomes an empty Optional.
    return new Credential(
        Password.encoded(record.getHash(), Password.Algorithm.fromString(record.getAlgorithm())),
        Optional.of(record.getLabel()),
        new Credential.Id(record.getId().trim()),
        record.getEnabled(),
        services,
        getPasswordGenerated(record),
        DateUtil.toMillis(record.getCreated()),
        Optional.ofNullable(record.getModified()).map(DateUtil::toMillis)
    );
  }

  @Override
  public int addCredential(final String accountId, final Credential credential) {
    return addCredentials(accountId, Collections.singletonList(credential));
  }

  @Override
  public int addCredentials(final String accountId, final Collection<Credential> credentials) {
    // Returning early avoids opening a transaction for an empty batch.
    if (credentials.isEmpty()) {
      return 0;
    }
    // All records are inserted in one transaction. If the batch throws, the transaction is rolled
    // back and the exception reaches the caller.
    return db.transactionResult(configuration -> DSL.using(configuration)
        .batchInsert(credentials.stream()
            .map(credential -> toRecord(accountId, credential))
            .collect(Collectors.toList()))
        .execute().length);
  }

  /**
   * An unknown stored value is an IllegalStateException, not a default.
   */
  @Override
  public Password.Generated getPasswordGenerated(CredentialRecord passwordRecord) {
    return Password.Generated.fromInt(passwordRecord.getGenerated())
        .getOrThrow(err -> new IllegalStateException(
            "Invalid value for password generated " + passwordRecord.getGenerated()));
  }

  @Override
  public List<Credential> getEnabledCredentials(final String accountId) {
    // Only enabled credentials of the account, in no specified order.
    return db.selectFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId).and(CREDENTIAL.ENABLED.eq(true)))
        .fetch()
        .map(this::fromRecord);
  }

  @Override
  public List<Credential> getEnabledGeneratedCredentials(final String accountId) {
    // Adds a filter on the small-int value of GENERATED_PASSWORD, so credentials with any other
    // Generated value are left out.
    return db.selectFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId)
            .and(CREDENTIAL.ENABLED.eq(true))
            .and(CREDENTIAL.GENERATED.eq(
                (short) Password.Generated.GENERATED_PASSWORD.asSmallInt())))
        .fetch()
        .map(this::fromRecord);
  }

  @Override
  public List<Credential> getCredentialsByUserId(final String accountId) {
    // Ordered by creation time, oldest first; CredentialsDumper writes them in this order.
    return db.selectFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId))
        .orderBy(CREDENTIAL.CREATED)
        .fetch()
        .map(this::fromRecord);
  }

  @Override
  public Optional<Credential> getCredentialById(final String accountId, final String credentialId) {
    // Matching on both ids means a credential id from another account gives an empty Optional.
    return db.selectFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId).and(CREDENTIAL.ID.eq(credentialId)))
        .fetchOptional()
        .map(this::fromRecord);
  }

  @Override
  public int deleteAccountCredentials(final String accountId) {
    return db.deleteFrom(CREDENTIAL).where(CREDENTIAL.USER_ID.eq(accountId)).execute();
  }

  @Override
  public boolean deleteCredential(final String accountId, final String credentialId) {
    // True when at least one row was removed.
    return db.deleteFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId).and(CREDENTIAL.ID.eq(credentialId)))
        .execute() > 0;
  }

  /**
   * Only the values given change; an empty service set leaves the services as they are. Any
   * change sets the modified time.
   */
  @Override
  public int updateCredential(String accountId, String credentialId, Optional<Boolean> enabled,
      Optional<String> label, Set<Credential.Service> services) {
    // MODIFIED is set first and unconditionally. A call with both optionals empty and no services
    // therefore still updates the timestamp of a matching row, and the timestamp comes from the
    // local clock.
    UpdateSetMoreStep<CredentialRecord> update = db.update(CREDENTIAL)
        .set(CREDENTIAL.MODIFIED, LocalDateTime.now());
    if (enabled.isPresent()) {
      update = update.set(CREDENTIAL.ENABLED, enabled.get());
    }
    if (label.isPresent()) {
      update = update.set(CREDENTIAL.LABEL, label.get());
    }
    // Services can only be replaced with a non-empty set here, so this method cannot set them back
    // to NULL.
    if (!services.isEmpty()) {
      update = update.set(CREDENTIAL.SERVICES, joinServices(services));
    }
    // Returns the number of matching rows: 0 when the credential id does not belong to the
    // account.
    return update
        .where(CREDENTIAL.USER_ID.eq(accountId).and(CREDENTIAL.ID.eq(credentialId)))
        .execute();
  }

  @Override
  public int removeCredentialsByAccountId(String accountId) {
    // Runs the same delete as deleteAccountCredentials.
    return deleteAccountCredentials(accountId);
  }

  /**
   * Matches the service name anywhere inside the comma-joined services of enabled credentials.
   */
  @Override
  public boolean existEnabledCredentialForService(String accountId, String userServiceId) {
    return db.fetchExists(db.selectFrom(CREDENTIAL)
        .where(CREDENTIAL.USER_ID.eq(accountId)
            .and(CREDENTIAL.ENABLED.eq(true))
            .and(CREDENTIAL.SERVICES.contains(userServiceId))));
  }
}
