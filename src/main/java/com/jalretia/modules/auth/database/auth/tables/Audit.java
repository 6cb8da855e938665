/*
 * Describes the AUTH.AUDIT table to jOOQ: twelve columns held as TableField instances, a shared
 * unaliased instance AUDIT, and factories for aliased and renamed copies. Every copy goes through
 * the private three-argument constructor. getSchema returns Auth.AUTH rather than storing a
 * schema, and getIndexes takes its four index definitions from Indexes. Only SUCCESSFUL and
 * TIMESTAMP are declared non-null; the other ten columns accept null.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Indexes;
import com.jalretia.modules.auth.database.auth.tables.records.AuditRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row12;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Audit extends TableImpl<AuditRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * The reference instance of <code>AUTH.AUDIT</code>
   */
  public static final Audit AUDIT = new Audit();

  /**
   * The class holding records for this type
   */
  @Override
  public Class<AuditRecord> getRecordType() {
    // Tells jOOQ which record class to create for each row read from this table.
    return AuditRecord.class;
  }

  /**
   * The column <code>AUTH.AUDIT.TOKEN_ID</code>.
   */
  public final TableField<AuditRecord, String> TOKEN_ID = createField(DSL.name("TOKEN_ID"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.USER_ID</code>.
   */
  public final TableField<AuditRecord, String> USER_ID = createField(DSL.name("USER_ID"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.CREDENTIAL_ID</code>.
   */
  public final TableField<AuditRecord, String> CREDENTIAL_ID = createField(DSL.name("CREDENTIAL_ID"), SQLDataType.CHAR(5), this, "");

  /**
   * The column <code>AUTH.AUDIT.IP_ADDRESS</code>.
   */
  public final TableField<AuditRecord, String> IP_ADDRESS = createField(DSL.name("IP_ADDRESS"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.DEVICE_ID</code>.
   */
  public final TableField<AuditRecord, String> DEVICE_ID = createField(DSL.name("DEVICE_ID"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.USER_AGENT</code>.
   */
  public final TableField<AuditRecord, String> USER_AGENT = createField(DSL.name("USER_AGENT"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.PROTOCOL</code>.
   */
  public final TableField<AuditRecord, String> PROTOCOL = createField(DSL.name("PROTOCOL"), SQLDataType.VARCHAR(5), this, "");

  /**
   * The column <code>AUTH.AUDIT.SERVICE_NAME</code>.
   */
  public final TableField<AuditRecord, String> SERVICE_NAME = createField(DSL.name("SERVICE_NAME"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.HTTP_ORIGIN</code>.
   */
  public final TableField<AuditRecord, String> HTTP_ORIGIN = createField(DSL.name("HTTP_ORIGIN"), SQLDataType.VARCHAR(256), this, "");

  /**
   * The column <code>AUTH.AUDIT.RAW_CONTEXT</code>.
   */
  public final TableField<AuditRecord, String> RAW_CONTEXT = createField(DSL.name("RAW_CONTEXT"), SQLDataType.VARCHAR(Integer.MAX_VALUE), this, "");

  /**
   * The column <code>AUTH.AUDIT.SUCCESSFUL</code>.
   */
  public final TableField<AuditRecord, Boolean> SUCCESSFUL = createField(DSL.name("SUCCESSFUL"), SQLDataType.BOOLEAN.nullable(false), this, "");

  /**
   * The column <code>AUTH.AUDIT.TIMESTAMP</code>.
   */
  public final TableField<AuditRecord, LocalDateTime> TIMESTAMP = createField(DSL.name("TIMESTAMP"), SQLDataType.LOCALDATETIME(6).nullable(false), this, "");

  private Audit(Name alias, Table<AuditRecord> aliased) {
    this(alias, aliased, null);
  }

  /**
   * Every constructor ends here. The null passed as schema is why getSchema is overridden, and
   * parameters stays null for this plain table. An aliased value of null means an unaliased table
   * under the given name.
   */
  private Audit(Name alias, Table<AuditRecord> aliased, Field<?>[] parameters) {
    super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
  }

  /**
   * Create an aliased <code>AUTH.AUDIT</code> table reference
   */
  public Audit(String alias) {
    // Builds an alias of the shared AUDIT instance, so new Audit("a") refers to AUTH.AUDIT under
    // the name a.
    this(DSL.name(alias), AUDIT);
  }

  /**
   * Create an aliased <code>AUTH.AUDIT</code> table reference
   */
  public Audit(Name alias) {
    this(alias, AUDIT);
  }

  /**
   * Create a <code>AUTH.AUDIT</code> table reference
   */
  public Audit() {
    // Unaliased reference named AUDIT; this is how the shared AUDIT singleton is created.
    this(DSL.name("AUDIT"), null);
  }

  /**
   * Path form for implicit joins: the table is reached from child through key, with AUDIT as the
   * table it stands for.
   */
  public <O extends Record> Audit(Table<O> child, ForeignKey<O, AuditRecord> key) {
    super(child, key, AUDIT);
  }

  @Override
  public Schema getSchema() {
    return Auth.AUTH;
  }

  @Override
  public List<Index> getIndexes() {
    // Returns a new fixed-size list on each call, naming the four indexes on CREDENTIAL_ID,
    // TIMESTAMP, TOKEN_ID and USER_ID.
    return Arrays.<Index>asList(Indexes.AUDIT_CREDENTIAL_ID, Indexes.AUDIT_TIMESTAMP, Indexes.AUDIT_TOKEN_ID, Indexes.AUDIT_USER_ID);
  }

  @Override
  public Audit as(String alias) {
    // Passes this rather than AUDIT, so aliasing an aliased reference wraps that reference instead
    // of the base table.
    return new Audit(DSL.name(alias), this);
  }

  @Override
  public Audit as(Name alias) {
    return new Audit(alias, this);
  }

  /**
   * Rename this table
   */
  @Override
  public Audit rename(String name) {
    // Passing null as the aliased table makes a separate unaliased table under the new name with
    // the same columns, still reporting AUTH as its schema, rather than an alias.
    return new Audit(DSL.name(name), null);
  }

  /**
   * Rename this table
   */
  @Override
  public Audit rename(Name name) {
    return new Audit(name, null);
  }

  // -------------------------------------------------------------------------
  // Row12 type methods
  // -------------------------------------------------------------------------

  @Override
  public Row12<String, String, String, String, String, String, String, String, String, String, Boolean, LocalDateTime> fieldsRow() {
    // The cast is unchecked. Fields register in declaration order, so the ten String columns, then
    // SUCCESSFUL and TIMESTAMP, must stay in this order for the Row12 type arguments to match the
    // row's values.
    return (Row12) super.fieldsRow();
  }
}
