/*
 * Describes the AUTH.CREDENTIAL table to jOOQ: ten columns held as TableField instances, a shared
 * unaliased instance CREDENTIAL, and factories for aliased and renamed copies that all pass
 * through the private three-argument constructor. Its keys come from Keys. The first is the
 * composite primary key CONSTRAINT_F over ID and USER_ID, which TOKEN's foreign key references;
 * the second makes USER_ID and LABEL unique as a pair. SERVICES and MODIFIED are the only nullable
 * columns.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Keys;
import com.jalretia.modules.auth.database.auth.tables.records.CredentialRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row10;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Credential extends TableImpl<CredentialRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * The reference instance of <code>AUTH.CREDENTIAL</code>
   */
  public static final Credential CREDENTIAL = new Credential();

  /**
   * The class holding records for this type
   */
  @Override
  public Class<CredentialRecord> getRecordType() {
    // Names the record class jOOQ creates for rows of this table.
    return CredentialRecord.class;
  }

  /**
   * The column <code>AUTH.CREDENTIAL.ID</code>.
   */
  public final TableField<CredentialRecord, String> ID = createField(DSL.name("ID"), SQLDataType.CHAR(5).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.HASH</code>.
   */
  public final TableField<CredentialRecord, String> HASH = createField(DSL.name("HASH"), SQLDataType.VARCHAR(Integer.MAX_VALUE).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.ALGORITHM</code>.
   */
  public final TableField<CredentialRecord, String> ALGORITHM = createField(DSL.name("ALGORITHM"), SQLDataType.VARCHAR(128).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.LABEL</code>.
   */
  public final TableField<CredentialRecord, String> LABEL = createField(DSL.name("LABEL"), SQLDataType.VARCHAR(256).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.USER_ID</code>.
   */
  public final TableField<CredentialRecord, String> USER_ID = createField(DSL.name("USER_ID"), SQLDataType.VARCHAR(256).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.SERVICES</code>.
   */
  public final TableField<CredentialRecord, String> SERVICES = createField(DSL.name("SERVICES"), SQLDataType.VARCHAR(Integer.MAX_VALUE), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.ENABLED</code>.
   */
  public final TableField<CredentialRecord, Boolean> ENABLED = createField(DSL.name("ENABLED"), SQLDataType.BOOLEAN.nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.GENERATED</code>.
   */
  public final TableField<CredentialRecord, Short> GENERATED = createField(DSL.name("GENERATED"), SQLDataType.SMALLINT.nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.CREATED</code>.
   */
  public final TableField<CredentialRecord, LocalDateTime> CREATED = createField(DSL.name("CREATED"), SQLDataType.LOCALDATETIME(6).nullable(false), this, "");

  /**
   * The column <code>AUTH.CREDENTIAL.MODIFIED</code>.
   */
  public final TableField<CredentialRecord, LocalDateTime> MODIFIED = createField(DSL.name("MODIFIED"), SQLDataType.LOCALDATETIME(6), this, "");

  private Credential(Name alias, Table<CredentialRecord> aliased) {
    this(alias, aliased, null);
  }

  private Credential(Name alias, Table<CredentialRecord> aliased, Field<?>[] parameters) {
    // The null schema argument is why getSchema is overridden. A null aliased table means an
    // unaliased table under the given name, and parameters stays null for this plain table.
    super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
  }

  /**
   * Create an aliased <code>AUTH.CREDENTIAL</code> table reference
   */
  public Credential(String alias) {
    // Aliases the shared CREDENTIAL instance, so new Credential("c") refers to AUTH.CREDENTIAL as
    // c.
    this(DSL.name(alias), CREDENTIAL);
  }

  /**
   * Create an aliased <code>AUTH.CREDENTIAL</code> table reference
   */
  public Credential(Name alias) {
    this(alias, CREDENTIAL);
  }

  /**
   * Create a <code>AUTH.CREDENTIAL</code> table reference
   */
  public Credential() {
    // Unaliased reference named CREDENTIAL, used to build the shared singleton.
    this(DSL.name("CREDENTIAL"), null);
  }

  /**
   * Path form for implicit joins, reached from child through key; Keys.CONSTRAINT_4C is such a
   * key, from TOKEN.
   */
  public <O extends Record> Credential(Table<O> child, ForeignKey<O, CredentialRecord> key) {
    super(child, key, CREDENTIAL);
  }

  @Override
  public Schema getSchema() {
    return Auth.AUTH;
  }

  @Override
  public UniqueKey<CredentialRecord> getPrimaryKey() {
    // The key spans ID and USER_ID, so a row is identified only by both values together; an ID
    // alone is not the primary key here.
    return Keys.CONSTRAINT_F;
  }

  @Override
  public List<UniqueKey<CredentialRecord>> getKeys() {
    // Builds a new fixed-size list on each call, with the primary key first and the USER_ID, LABEL
    // key second.
    return Arrays.<UniqueKey<CredentialRecord>>asList(Keys.CONSTRAINT_F, Keys.CONSTRAINT_F4);
  }

  @Override
  public Credential as(String alias) {
    // Wraps this reference rather than CREDENTIAL, so aliasing an alias builds on that alias.
    return new Credential(DSL.name(alias), this);
  }

  @Override
  public Credential as(Name alias) {
    return new Credential(alias, this);
  }

  /**
   * Rename this table
   */
  @Override
  public Credential rename(String name) {
    // A null aliased table gives a separate unaliased table with the new name and the same
    // columns, not an alias of CREDENTIAL.
    return new Credential(DSL.name(name), null);
  }

  /**
   * Rename this table
   */
  @Override
  public Credential rename(Name name) {
    return new Credential(name, null);
  }

  // -------------------------------------------------------------------------
  // Row10 type methods
  // -------------------------------------------------------------------------

  @Override
  public Row10<String, String, String, String, String, String, Boolean, Short, LocalDateTime, LocalDateTime> fieldsRow() {
    // This unchecked cast relies on declaration order: six String columns, then ENABLED,
    // GENERATED, CREATED and MODIFIED. Reordering the fields would break the Row10 type arguments.
    return (Row10) super.fieldsRow();
  }
}
