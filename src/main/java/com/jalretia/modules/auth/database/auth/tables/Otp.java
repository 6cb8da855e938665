/*
 * Describes the AUTH.OTP table to jOOQ, so queries can name its fourteen typed columns and read
 * its schema, indexes and keys through Java fields instead of SQL strings. The shared static OTP
 * stands for the plain table. The alias constructors and as() wrap an existing reference, while
 * rename() builds a fresh, unaliased one. Each instance registers its column fields as it is
 * built, and fieldsRow() returns them as one typed row in that order.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Indexes;
import com.jalretia.modules.auth.database.auth.Keys;
import com.jalretia.modules.auth.database.auth.tables.records.OtpRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row14;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * An insert must set every nullable(false) column, because none of them has a default: ID,
 * USER_ID, SECRET, LABEL, ISSUER, ALGORITHM, DIGITS_LENGTH, PERIOD, PIN_PREPEND and ENABLED.
 * CREATED falls back to CURRENT_TIMESTAMP, FAILED_ATTEMPTS falls back to 0, and PIN and MODIFIED
 * may stay null.
 */
public class Otp extends TableImpl<OtpRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>AUTH.OTP</code>
     */
    public static final Otp OTP = new Otp();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<OtpRecord> getRecordType() {
        // jOOQ builds OtpRecord objects from fetched rows of this table.
        return OtpRecord.class;
    }

    /**
     * The column <code>AUTH.OTP.ID</code>.
     */
    public final TableField<OtpRecord, String> ID = createField(DSL.name("ID"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.USER_ID</code>.
     */
    public final TableField<OtpRecord, String> USER_ID = createField(DSL.name("USER_ID"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.SECRET</code>.
     */
    public final TableField<OtpRecord, String> SECRET = createField(DSL.name("SECRET"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.LABEL</code>.
     */
    public final TableField<OtpRecord, String> LABEL = createField(DSL.name("LABEL"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.ISSUER</code>.
     */
    public final TableField<OtpRecord, String> ISSUER = createField(DSL.name("ISSUER"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.ALGORITHM</code>.
     */
    public final TableField<OtpRecord, String> ALGORITHM = createField(DSL.name("ALGORITHM"), SQLDataType.VARCHAR(128).nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.DIGITS_LENGTH</code>.
     */
    public final TableField<OtpRecord, Integer> DIGITS_LENGTH = createField(DSL.name("DIGITS_LENGTH"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.PERIOD</code>.
     */
    public final TableField<OtpRecord, Integer> PERIOD = createField(DSL.name("PERIOD"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.PIN</code>.
     */
    public final TableField<OtpRecord, Integer> PIN = createField(DSL.name("PIN"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>AUTH.OTP.PIN_PREPEND</code>.
     */
    public final TableField<OtpRecord, Boolean> PIN_PREPEND = createField(DSL.name("PIN_PREPEND"), SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.ENABLED</code>.
     */
    public final TableField<OtpRecord, Boolean> ENABLED = createField(DSL.name("ENABLED"), SQLDataType.BOOLEAN.nullable(false), this, "");

    /**
     * The column <code>AUTH.OTP.CREATED</code>.
     */
    public final TableField<OtpRecord, LocalDateTime> CREATED = createField(DSL.name("CREATED"), SQLDataType.LOCALDATETIME(6).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column <code>AUTH.OTP.MODIFIED</code>.
     */
    public final TableField<OtpRecord, LocalDateTime> MODIFIED = createField(DSL.name("MODIFIED"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>AUTH.OTP.FAILED_ATTEMPTS</code>.
     */
    public final TableField<OtpRecord, Integer> FAILED_ATTEMPTS = createField(DSL.name("FAILED_ATTEMPTS"), SQLDataType.INTEGER.defaultValue(DSL.field("0", SQLDataType.INTEGER)), this, "");

    private Otp(Name alias, Table<OtpRecord> aliased) {
        this(alias, aliased, null);
    }

    /**
     * A null aliased table makes this reference the real table under the given name, and a
     * non-null one makes the name an alias of that table. The schema argument is null because
     * getSchema() supplies AUTH, and no table parameters are passed.
     */
    private Otp(Name alias, Table<OtpRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>AUTH.OTP</code> table reference
     */
    public Otp(String alias) {
        this(DSL.name(alias), OTP);
    }

    /**
     * Create an aliased <code>AUTH.OTP</code> table reference
     */
    public Otp(Name alias) {
        this(alias, OTP);
    }

    /**
     * Create a <code>AUTH.OTP</code> table reference
     */
    public Otp() {
        // The static OTP is built through here while OTP itself is still null, so this path must
        // never read OTP.
        this(DSL.name("OTP"), null);
    }

    public <O extends Record> Otp(Table<O> child, ForeignKey<O, OtpRecord> key) {
        // Serves implicit joins such as StaticOtpCode.otp(), which walk from a child table along a
        // foreign key to this table.
        super(child, key, OTP);
    }

    @Override
    public Schema getSchema() {
        return Auth.AUTH;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.asList(Indexes.OTP_SECRET_ALGORITHM, Indexes.OTP_USER_SECRET_ALGORITHM);
    }

    @Override
    public UniqueKey<OtpRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_1;
    }

    @Override
    public List<UniqueKey<OtpRecord>> getKeys() {
        // The primary key must be in this list too; CONSTRAINT_13 is a second unique key on the
        // table.
        return Arrays.asList(Keys.CONSTRAINT_1, Keys.CONSTRAINT_13);
    }

    @Override
    public Otp as(String alias) {
        // Wraps this rather than OTP, so OTP.as("o") yields a reference that renders as table OTP
        // with alias o.
        return new Otp(DSL.name(alias), this);
    }

    @Override
    public Otp as(Name alias) {
        return new Otp(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Otp rename(String name) {
        // Unlike as(), the result is not an alias. It is a separate table of that name in AUTH
        // with the same columns.
        return new Otp(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Otp rename(Name name) {
        return new Otp(name, null);
    }

    // -------------------------------------------------------------------------
    // Row14 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row14<String, String, String, String, String, String, Integer, Integer, Integer, Boolean, Boolean, LocalDateTime, LocalDateTime, Integer> fieldsRow() {
        // The unchecked cast relies on the columns being registered in declaration order, ID first
        // and FAILED_ATTEMPTS last. Adding or moving a column means changing the Row14 type
        // arguments by hand, because a mismatch is not caught here.
        return (Row14) super.fieldsRow();
    }
}
