/*
 * Describes the AUTH.TRUSTED_DEVICE table to jOOQ: four typed columns, the AUTH schema, one index
 * and its primary key. It declares no foreign keys, so no implicit join leads out of it. Queries
 * use the shared TRUSTED_DEVICE instance, an alias built with as(), or a renamed copy.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Indexes;
import com.jalretia.modules.auth.database.auth.Keys;
import com.jalretia.modules.auth.database.auth.tables.records.TrustedDeviceRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row4;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * IP and DEVICE_ID are NOT NULL but carry a database default, so an insert may leave them out.
 * ACCOUNT_ID and EXPIRATION_TIMESTAMP are NOT NULL with no default and must always be given. No
 * column here is nullable.
 */
public class TrustedDevice extends TableImpl<TrustedDeviceRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>AUTH.TRUSTED_DEVICE</code>
     */
    public static final TrustedDevice TRUSTED_DEVICE = new TrustedDevice();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<TrustedDeviceRecord> getRecordType() {
        return TrustedDeviceRecord.class;
    }

    /**
     * The column <code>AUTH.TRUSTED_DEVICE.IP</code>.
     */
    public final TableField<TrustedDeviceRecord, String> IP = createField(DSL.name("IP"), SQLDataType.VARCHAR(256).nullable(false).defaultValue(DSL.field("''", SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>AUTH.TRUSTED_DEVICE.DEVICE_ID</code>.
     */
    public final TableField<TrustedDeviceRecord, String> DEVICE_ID = createField(DSL.name("DEVICE_ID"), SQLDataType.VARCHAR(256).nullable(false).defaultValue(DSL.field("''", SQLDataType.VARCHAR)), this, "");

    /**
     * The column <code>AUTH.TRUSTED_DEVICE.ACCOUNT_ID</code>.
     */
    public final TableField<TrustedDeviceRecord, String> ACCOUNT_ID = createField(DSL.name("ACCOUNT_ID"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.TRUSTED_DEVICE.EXPIRATION_TIMESTAMP</code>.
     */
    public final TableField<TrustedDeviceRecord, LocalDateTime> EXPIRATION_TIMESTAMP = createField(DSL.name("EXPIRATION_TIMESTAMP"), SQLDataType.LOCALDATETIME(6).nullable(false), this, "");

    private TrustedDevice(Name alias, Table<TrustedDeviceRecord> aliased) {
        this(alias, aliased, null);
    }

    private TrustedDevice(Name alias, Table<TrustedDeviceRecord> aliased, Field<?>[] parameters) {
        // A null aliased table means this is the table under its own name; otherwise the name
        // aliases the given table. getSchema() provides AUTH, so no schema is passed.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>AUTH.TRUSTED_DEVICE</code> table reference
     */
    public TrustedDevice(String alias) {
        this(DSL.name(alias), TRUSTED_DEVICE);
    }

    /**
     * Create an aliased <code>AUTH.TRUSTED_DEVICE</code> table reference
     */
    public TrustedDevice(Name alias) {
        this(alias, TRUSTED_DEVICE);
    }

    /**
     * Create a <code>AUTH.TRUSTED_DEVICE</code> table reference
     */
    public TrustedDevice() {
        // TRUSTED_DEVICE is created through this constructor, so this path must not read that
        // field, which is still null at that point.
        this(DSL.name("TRUSTED_DEVICE"), null);
    }

    public <O extends Record> TrustedDevice(Table<O> child, ForeignKey<O, TrustedDeviceRecord> key) {
        // Serves implicit joins from a child table whose foreign key targets this table.
        super(child, key, TRUSTED_DEVICE);
    }

    @Override
    public Schema getSchema() {
        return Auth.AUTH;
    }

    @Override
    public List<Index> getIndexes() {
        // The only index exposed as metadata for this table.
        return Arrays.asList(Indexes.IDX_TRUSTED_DEVICE_ACCOUNT_ID);
    }

    @Override
    public UniqueKey<TrustedDeviceRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_2;
    }

    @Override
    public List<UniqueKey<TrustedDeviceRecord>> getKeys() {
        // Keys.CONSTRAINT_2, the primary key, is the sole unique key.
        return Arrays.asList(Keys.CONSTRAINT_2);
    }

    @Override
    public TrustedDevice as(String alias) {
        // Columns of the result are qualified by the alias, so TRUSTED_DEVICE.as("d").IP renders
        // qualified by d.
        return new TrustedDevice(DSL.name(alias), this);
    }

    @Override
    public TrustedDevice as(Name alias) {
        return new TrustedDevice(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public TrustedDevice rename(String name) {
        // Builds a table with the new name and the same four columns, not an alias.
        return new TrustedDevice(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public TrustedDevice rename(Name name) {
        return new TrustedDevice(name, null);
    }

    // -------------------------------------------------------------------------
    // Row4 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row4<String, String, String, LocalDateTime> fieldsRow() {
        // Row4 follows declaration order: IP, DEVICE_ID, ACCOUNT_ID, EXPIRATION_TIMESTAMP. The
        // unchecked cast will not catch a mismatch, so any change to the columns must be copied
        // into the type arguments.
        return (Row4) super.fieldsRow();
    }
}
