package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Token;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.TOKEN, in the form jOOQ generates: one getter and setter per column, in
 * the column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class TokenRecord extends UpdatableRecordImpl<TokenRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.TOKEN.ID</code>.
     */
    public TokenRecord setId(String value) {
        set(0, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.ID</code>.
     */
    public String getId() {
        return (String) get(0);
    }

    /**
     * Setter for <code>AUTH.TOKEN.USER_ID</code>.
     */
    public TokenRecord setUserId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.USER_ID</code>.
     */
    public String getUserId() {
        return (String) get(1);
    }

    /**
     * Setter for <code>AUTH.TOKEN.CREDENTIAL_ID</code>.
     */
    public TokenRecord setCredentialId(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.CREDENTIAL_ID</code>.
     */
    public String getCredentialId() {
        return (String) get(2);
    }

    /**
     * Setter for <code>AUTH.TOKEN.EXPIRATION_TIMESTAMP</code>.
     */
    public TokenRecord setExpirationTimestamp(LocalDateTime value) {
        set(3, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.EXPIRATION_TIMESTAMP</code>.
     */
    public LocalDateTime getExpirationTimestamp() {
        return (LocalDateTime) get(3);
    }

    /**
     * Setter for <code>AUTH.TOKEN.ACTIVE</code>.
     */
    public TokenRecord setActive(Boolean value) {
        set(4, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.ACTIVE</code>.
     */
    public Boolean getActive() {
        return (Boolean) get(4);
    }

    /**
     * Setter for <code>AUTH.TOKEN.ZIMBRA_TOKEN_ID</code>.
     */
    public TokenRecord setZimbraTokenId(Integer value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.ZIMBRA_TOKEN_ID</code>.
     */
    public Integer getZimbraTokenId() {
        return (Integer) get(5);
    }

    /**
     * Setter for <code>AUTH.TOKEN.LAST_USED</code>.
     */
    public TokenRecord setLastUsed(LocalDateTime value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.LAST_USED</code>.
     */
    public LocalDateTime getLastUsed() {
        return (LocalDateTime) get(6);
    }

    /**
     * Setter for <code>AUTH.TOKEN.INITIAL_ADDRESS</code>.
     */
    public TokenRecord setInitialAddress(String value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.TOKEN.INITIAL_ADDRESS</code>.
     */
    public String getInitialAddress() {
        return (String) get(7);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<String> key() {
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached TokenRecord
     */
    public TokenRecord() {
        super(Token.TOKEN);
    }

    /**
     * Create a detached, initialised TokenRecord
     */
    public TokenRecord(String id, String userId, String credentialId, LocalDateTime expirationTimestamp, Boolean active, Integer zimbraTokenId, LocalDateTime lastUsed, String initialAddress) {
        super(Token.TOKEN);

        setId(id);
        setUserId(userId);
        setCredentialId(credentialId);
        setExpirationTimestamp(expirationTimestamp);
        setActive(active);
        setZimbraTokenId(zimbraTokenId);
        setLastUsed(lastUsed);
        setInitialAddress(initialAddress);
        resetChangedOnNotNull();
    }
}
