/*
 * Describes the one-column AUTH.DBINFO table to jOOQ. The table holds a non-null integer VERSION,
 * with a shared unaliased instance DBINFO and aliased or renamed copies built through the private
 * three-argument constructor. It overrides neither getIndexes nor getPrimaryKey nor getKeys, so it
 * declares no indexes or keys of its own.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.tables.records.DbinfoRecord;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row1;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Dbinfo extends TableImpl<DbinfoRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * The reference instance of <code>AUTH.DBINFO</code>
   */
  public static final Dbinfo DBINFO = new Dbinfo();

  /**
   * The class holding records for this type
   */
  @Override
  public Class<DbinfoRecord> getRecordType() {
    return DbinfoRecord.class;
  }

  /**
   * The column <code>AUTH.DBINFO.VERSION</code>.
   */
  public final TableField<DbinfoRecord, Integer> VERSION = createField(DSL.name("VERSION"), SQLDataType.INTEGER.nullable(false), this, "");

  private Dbinfo(Name alias, Table<DbinfoRecord> aliased) {
    this(alias, aliased, null);
  }

  private Dbinfo(Name alias, Table<DbinfoRecord> aliased, Field<?>[] parameters) {
    // The null schema is why getSchema returns Auth.AUTH. A null aliased table means an unaliased
    // table under the given name.
    super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
  }

  /**
   * Create an aliased <code>AUTH.DBINFO</code> table reference
   */
  public Dbinfo(String alias) {
    // Aliases the shared DBINFO instance rather than creating a separate table.
    this(DSL.name(alias), DBINFO);
  }

  /**
   * Create an aliased <code>AUTH.DBINFO</code> table reference
   */
  public Dbinfo(Name alias) {
    this(alias, DBINFO);
  }

  /**
   * Create a <code>AUTH.DBINFO</code> table reference
   */
  public Dbinfo() {
    this(DSL.name("DBINFO"), null);
  }

  public <O extends Record> Dbinfo(Table<O> child, ForeignKey<O, DbinfoRecord> key) {
    super(child, key, DBINFO);
  }

  @Override
  public Schema getSchema() {
    return Auth.AUTH;
  }

  @Override
  public Dbinfo as(String alias) {
    return new Dbinfo(DSL.name(alias), this);
  }

  @Override
  public Dbinfo as(Name alias) {
    return new Dbinfo(alias, this);
  }

  /**
   * Rename this table
   */
  @Override
  public Dbinfo rename(String name) {
    // A null aliased table gives a separate table with the new name and the VERSION column, not an
    // alias.
    return new Dbinfo(DSL.name(name), null);
  }

  /**
   * Rename this table
   */
  @Override
  public Dbinfo rename(Name name) {
    return new Dbinfo(name, null);
  }

  // -------------------------------------------------------------------------
  // Row1 type methods
  // -------------------------------------------------------------------------

  @Override
  public Row1<Integer> fieldsRow() {
    // This unchecked cast holds only while VERSION, an Integer, is the single declared field.
    return (Row1) super.fieldsRow();
  }
}
