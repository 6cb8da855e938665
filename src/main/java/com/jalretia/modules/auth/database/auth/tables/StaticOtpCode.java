/*
 * Describes the AUTH.STATIC_OTP_CODE table to jOOQ: seven typed columns, the AUTH schema, one
 * unique key and one foreign key that leads to AUTH.OTP. Queries start from the shared
 * STATIC_OTP_CODE instance or an alias of it. otp() turns the foreign key into an implicit join,
 * so a query can read Otp columns without writing the join condition.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Keys;
import com.jalretia.modules.auth.database.auth.tables.records.StaticOtpCodeRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row7;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * OTP_ID has the same VARCHAR(36) width as Otp.ID. ID, OTP_ID, CODE and ENABLED are NOT NULL with
 * no default, so they must be set on insert. CREATED defaults to CURRENT_TIMESTAMP, USED defaults
 * to 0, and LAST_USED may stay null.
 */
public class StaticOtpCode extends TableImpl<StaticOtpCodeRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>AUTH.STATIC_OTP_CODE</code>
     */
    public static final StaticOtpCode STATIC_OTP_CODE = new StaticOtpCode();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<StaticOtpCodeRecord> getRecordType() {
        return StaticOtpCodeRecord.class;
    }

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.ID</code>.
     */
    public final TableField<StaticOtpCodeRecord, String> ID = createField(DSL.name("ID"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.OTP_ID</code>.
     */
    public final TableField<StaticOtpCodeRecord, String> OTP_ID = createField(DSL.name("OTP_ID"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.CODE</code>.
     */
    public final TableField<StaticOtpCodeRecord, String> CODE = createField(DSL.name("CODE"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.ENABLED</code>.
     */
    public final TableField<StaticOtpCodeRecord, Boolean> ENABLED = createField(DSL.name("ENABLED"), SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.CREATED</code>.
     */
    public final TableField<StaticOtpCodeRecord, LocalDateTime> CREATED = createField(DSL.name("CREATED"), SQLDataType.LOCALDATETIME(6).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.LAST_USED</code>.
     */
    public final TableField<StaticOtpCodeRecord, LocalDateTime> LAST_USED = createField(DSL.name("LAST_USED"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>AUTH.STATIC_OTP_CODE.USED</code>.
     */
    public final TableField<StaticOtpCodeRecord, Integer> USED = createField(DSL.name("USED"), SQLDataType.INTEGER.defaultValue(DSL.field("0", SQLDataType.INTEGER)), this, "");

    private StaticOtpCode(Name alias, Table<StaticOtpCodeRecord> aliased) {
        this(alias, aliased, null);
    }

    private StaticOtpCode(Name alias, Table<StaticOtpCodeRecord> aliased, Field<?>[] parameters) {
        // With a null aliased table this is the table itself under that name; otherwise the name
        // aliases the given table. AUTH comes from getSchema(), hence the null schema argument.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>AUTH.STATIC_OTP_CODE</code> table reference
     */
    public StaticOtpCode(String alias) {
        this(DSL.name(alias), STATIC_OTP_CODE);
    }

    /**
     * Create an aliased <code>AUTH.STATIC_OTP_CODE</code> table reference
     */
    public StaticOtpCode(Name alias) {
        this(alias, STATIC_OTP_CODE);
    }

    /**
     * Create a <code>AUTH.STATIC_OTP_CODE</code> table reference
     */
    public StaticOtpCode() {
        // STATIC_OTP_CODE is created through this call, before that field has a value, so this
        // path must not read it.
        this(DSL.name("STATIC_OTP_CODE"), null);
    }

    public <O extends Record> StaticOtpCode(Table<O> child, ForeignKey<O, StaticOtpCodeRecord> key) {
        // Target of implicit joins from a child table whose foreign key points here.
        super(child, key, STATIC_OTP_CODE);
    }

    @Override
    public Schema getSchema() {
        return Auth.AUTH;
    }

    @Override
    public UniqueKey<StaticOtpCodeRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_B;
    }

    @Override
    public List<UniqueKey<StaticOtpCodeRecord>> getKeys() {
        // Keys.CONSTRAINT_B is both the primary key and the only unique key.
        return Arrays.asList(Keys.CONSTRAINT_B);
    }

    @Override
    public List<ForeignKey<StaticOtpCodeRecord, ?>> getReferences() {
        // This is the table's only foreign key. otp() builds its join on this same key, so the two
        // must change together.
        return Arrays.asList(Keys.CONSTRAINT_B6);
    }

    public Otp otp() {
        // Each call returns a new Otp path rooted at this reference. For example, selecting
        // STATIC_OTP_CODE.otp().LABEL from STATIC_OTP_CODE reads the LABEL of the linked Otp row,
        // and jOOQ adds the join along the key.
        return new Otp(this, Keys.CONSTRAINT_B6);
    }

    @Override
    public StaticOtpCode as(String alias) {
        // Wraps this reference, so columns of the result are qualified with the alias rather than
        // STATIC_OTP_CODE.
        return new StaticOtpCode(DSL.name(alias), this);
    }

    @Override
    public StaticOtpCode as(Name alias) {
        return new StaticOtpCode(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public StaticOtpCode rename(String name) {
        // Produces a table with a different name, not an alias, and keeps the seven columns.
        return new StaticOtpCode(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public StaticOtpCode rename(Name name) {
        return new StaticOtpCode(name, null);
    }

    // -------------------------------------------------------------------------
    // Row7 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row7<String, String, String, Boolean, LocalDateTime, LocalDateTime, Integer> fieldsRow() {
        // The Row7 arguments follow the column order ID, OTP_ID, CODE, ENABLED, CREATED,
        // LAST_USED, USED. The cast is unchecked, so they must be kept in step with the fields by
        // hand.
        return (Row7) super.fieldsRow();
    }
}
