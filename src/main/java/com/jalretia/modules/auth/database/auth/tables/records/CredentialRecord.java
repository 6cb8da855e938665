package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Credential;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record2;

/**
 * A record of AUTH.CREDENTIAL, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class CredentialRecord extends UpdatableRecordImpl<CredentialRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.CREDENTIAL.ID</code>.
     */
    public CredentialRecord setId(String value) {
        set(0, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.ID</code>.
     */
    public String getId() {
        return (String) get(0);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.HASH</code>.
     */
    public CredentialRecord setHash(String value) {
        set(1, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.HASH</code>.
     */
    public String getHash() {
        return (String) get(1);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.ALGORITHM</code>.
     */
    public CredentialRecord setAlgorithm(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.ALGORITHM</code>.
     */
    public String getAlgorithm() {
        return (String) get(2);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.LABEL</code>.
     */
    public CredentialRecord setLabel(String value) {
        set(3, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.LABEL</code>.
     */
    public String getLabel() {
        return (String) get(3);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.USER_ID</code>.
     */
    public CredentialRecord setUserId(String value) {
        set(4, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.SERVICES</code>.
     */
    public CredentialRecord setServices(String value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.SERVICES</code>.
     */
    public String getServices() {
        return (String) get(5);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.ENABLED</code>.
     */
    public CredentialRecord setEnabled(Boolean value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.ENABLED</code>.
     */
    public Boolean getEnabled() {
        return (Boolean) get(6);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.GENERATED</code>.
     */
    public CredentialRecord setGenerated(Short value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.GENERATED</code>.
     */
    public Short getGenerated() {
        return (Short) get(7);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.CREATED</code>.
     */
    public CredentialRecord setCreated(LocalDateTime value) {
        set(8, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.CREATED</code>.
     */
    public LocalDateTime getCreated() {
        return (LocalDateTime) get(8);
    }

    /**
     * Setter for <code>AUTH.CREDENTIAL.MODIFIED</code>.
     */
    public CredentialRecord setModified(LocalDateTime value) {
        set(9, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.CREDENTIAL.MODIFIED</code>.
     */
    public LocalDateTime getModified() {
        return (LocalDateTime) get(9);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<String, String> key() {
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CredentialRecord
     */
    public CredentialRecord() {
        super(Credential.CREDENTIAL);
    }

    /**
     * Create a detached, initialised CredentialRecord
     */
    public CredentialRecord(String id, String hash, String algorithm, String label, String userId, String services, Boolean enabled, Short generated, LocalDateTime created, LocalDateTime modified) {
        super(Credential.CREDENTIAL);

        setId(id);
        setHash(hash);
        setAlgorithm(algorithm);
        setLabel(label);
        setUserId(userId);
        setServices(services);
        setEnabled(enabled);
        setGenerated(generated);
        setCreated(created);
        setModified(modified);
        resetChangedOnNotNull();
    }
}
