/*
 * Describes the AUTH.TOKEN table to jOOQ: eight typed columns, the AUTH schema, one index, its
 * primary key and a foreign key toward AUTH.CREDENTIAL. The shared TOKEN instance stands for the
 * table, and aliases and renamed copies are built from it. credential() follows the foreign key as
 * an implicit join, so a token query can read credential columns.
 */
package com.jalretia.modules.auth.database.auth.tables;

import com.jalretia.modules.auth.database.auth.Auth;
import com.jalretia.modules.auth.database.auth.Indexes;
import com.jalretia.modules.auth.database.auth.Keys;
import com.jalretia.modules.auth.database.auth.tables.records.TokenRecord;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row8;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * ID here is VARCHAR(256), wider than the 36-character ids of the OTP tables. ID, USER_ID and
 * EXPIRATION_TIMESTAMP are NOT NULL without a default, so they must be set on insert. ACTIVE is
 * NOT NULL but defaults to FALSE, CREDENTIAL_ID is a nullable CHAR(5), and the remaining columns
 * may be null.
 */
public class Token extends TableImpl<TokenRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>AUTH.TOKEN</code>
     */
    public static final Token TOKEN = new Token();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<TokenRecord> getRecordType() {
        return TokenRecord.class;
    }

    /**
     * The column <code>AUTH.TOKEN.ID</code>.
     */
    public final TableField<TokenRecord, String> ID = createField(DSL.name("ID"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.TOKEN.USER_ID</code>.
     */
    public final TableField<TokenRecord, String> USER_ID = createField(DSL.name("USER_ID"), SQLDataType.VARCHAR(256).nullable(false), this, "");

    /**
     * The column <code>AUTH.TOKEN.CREDENTIAL_ID</code>.
     */
    public final TableField<TokenRecord, String> CREDENTIAL_ID = createField(DSL.name("CREDENTIAL_ID"), SQLDataType.CHAR(5), this, "");

    /**
     * The column <code>AUTH.TOKEN.EXPIRATION_TIMESTAMP</code>.
     */
    public final TableField<TokenRecord, LocalDateTime> EXPIRATION_TIMESTAMP = createField(DSL.name("EXPIRATION_TIMESTAMP"), SQLDataType.LOCALDATETIME(6).nullable(false), this, "");

    /**
     * The column <code>AUTH.TOKEN.ACTIVE</code>.
     */
    public final TableField<TokenRecord, Boolean> ACTIVE = createField(DSL.name("ACTIVE"), SQLDataType.BOOLEAN.nullable(false).defaultValue(DSL.field("FALSE", SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>AUTH.TOKEN.ZIMBRA_TOKEN_ID</code>.
     */
    public final TableField<TokenRecord, Integer> ZIMBRA_TOKEN_ID = createField(DSL.name("ZIMBRA_TOKEN_ID"), SQLDataType.INTEGER, this, "");

    /**
     * The column <code>AUTH.TOKEN.LAST_USED</code>.
     */
    public final TableField<TokenRecord, LocalDateTime> LAST_USED = createField(DSL.name("LAST_USED"), SQLDataType.LOCALDATETIME(6), this, "");

    /**
     * The column <code>AUTH.TOKEN.INITIAL_ADDRESS</code>.
     */
    public final TableField<TokenRecord, String> INITIAL_ADDRESS = createField(DSL.name("INITIAL_ADDRESS"), SQLDataType.VARCHAR(256).defaultValue(DSL.field("NULL", SQLDataType.VARCHAR)), this, "");

    private Token(Name alias, Table<TokenRecord> aliased) {
        this(alias, aliased, null);
    }

    private Token(Name alias, Table<TokenRecord> aliased, Field<?>[] parameters) {
        // A null aliased table means the real table; a given table means this name is its alias.
        // The null schema argument is covered by getSchema() returning AUTH.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>AUTH.TOKEN</code> table reference
     */
    public Token(String alias) {
        this(DSL.name(alias), TOKEN);
    }

    /**
     * Create an aliased <code>AUTH.TOKEN</code> table reference
     */
    public Token(Name alias) {
        this(alias, TOKEN);
    }

    /**
     * Create a <code>AUTH.TOKEN</code> table reference
     */
    public Token() {
        // Used to build TOKEN itself, so it cannot depend on TOKEN being set.
        this(DSL.name("TOKEN"), null);
    }

    public <O extends Record> Token(Table<O> child, ForeignKey<O, TokenRecord> key) {
        super(child, key, TOKEN);
    }

    @Override
    public Schema getSchema() {
        return Auth.AUTH;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.asList(Indexes.EXPIRATION_TIMESTAMP_INDEX);
    }

    @Override
    public UniqueKey<TokenRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_4;
    }

    @Override
    public List<UniqueKey<TokenRecord>> getKeys() {
        // The primary key CONSTRAINT_4 is the only unique key.
        return Arrays.asList(Keys.CONSTRAINT_4);
    }

    @Override
    public List<ForeignKey<TokenRecord, ?>> getReferences() {
        // credential() joins on this same key, so any change to the reference must be mirrored
        // there.
        return Arrays.asList(Keys.CONSTRAINT_4C);
    }

    /**
     * Get the implicit join path to the <code>AUTH.CREDENTIAL</code> table.
     */
    public Credential credential() {
        // Returns a new join path on each call. Selecting columns of TOKEN.credential() from TOKEN
        // makes jOOQ add the join along CONSTRAINT_4C without an explicit condition.
        return new Credential(this, Keys.CONSTRAINT_4C);
    }

    @Override
    public Token as(String alias) {
        // The alias wraps this reference, so TOKEN.as("t").ID renders qualified by t.
        return new Token(DSL.name(alias), this);
    }

    @Override
    public Token as(Name alias) {
        return new Token(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Token rename(String name) {
        // Gives a table with the new name in AUTH and the same columns, not an alias of TOKEN.
        return new Token(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Token rename(Name name) {
        return new Token(name, null);
    }

    // -------------------------------------------------------------------------
    // Row8 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row8<String, String, String, LocalDateTime, Boolean, Integer, LocalDateTime, String> fieldsRow() {
        // The Row8 arguments follow declaration order, from ID to INITIAL_ADDRESS. The cast is
        // unchecked, so a column that is added or moved must be mirrored in the type arguments by
        // hand.
        return (Row8) super.fieldsRow();
    }
}
