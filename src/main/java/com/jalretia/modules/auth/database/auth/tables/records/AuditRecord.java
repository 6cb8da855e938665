package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Audit;

import java.time.LocalDateTime;

import org.jooq.impl.TableRecordImpl;

/**
 * A record of AUTH.AUDIT, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AuditRecord extends TableRecordImpl<AuditRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.AUDIT.TOKEN_ID</code>.
     */
    public AuditRecord setTokenId(String value) {
        set(0, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.AUDIT.USER_ID</code>.
     */
    public AuditRecord setUserId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.AUDIT.CREDENTIAL_ID</code>.
     */
    public AuditRecord setCredentialId(String value) {
        set(2, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.AUDIT.IP_ADDRESS</code>.
     */
    public AuditRecord setIpAddress(String value) {
        set(3, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.IP_ADDRESS</code>.
     */
    public String getIpAddress() {
        return (String) get(3);
    }

    /**
     * Setter for <code>AUTH.AUDIT.DEVICE_ID</code>.
     */
    public AuditRecord setDeviceId(String value) {
        set(4, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.DEVICE_ID</code>.
     */
    public String getDeviceId() {
        return (String) get(4);
    }

    /**
     * Setter for <code>AUTH.AUDIT.USER_AGENT</code>.
     */
    public AuditRecord setUserAgent(String value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.USER_AGENT</code>.
     */
    public String getUserAgent() {
        return (String) get(5);
    }

    /**
     * Setter for <code>AUTH.AUDIT.PROTOCOL</code>.
     */
    public AuditRecord setProtocol(String value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.PROTOCOL</code>.
     */
    public String getProtocol() {
        return (String) get(6);
    }

    /**
     * Setter for <code>AUTH.AUDIT.SERVICE_NAME</code>.
     */
    public AuditRecord setServiceName(String value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.SERVICE_NAME</code>.
     */
    public String getServiceName() {
        return (String) get(7);
    }

    /**
     * Setter for <code>AUTH.AUDIT.HTTP_ORIGIN</code>.
     */
    public AuditRecord setHttpOrigin(String value) {
        set(8, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.AUDIT.RAW_CONTEXT</code>.
     */
    public AuditRecord setRawContext(String value) {
        set(9, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.AUDIT.SUCCESSFUL</code>.
     */
    public AuditRecord setSuccessful(Boolean value) {
        set(10, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.SUCCESSFUL</code>.
     */
    public Boolean getSuccessful() {
        return (Boolean) get(10);
    }

    /**
     * Setter for <code>AUTH.AUDIT.TIMESTAMP</code>.
     */
    public AuditRecord setTimestamp(LocalDateTime value) {
        set(11, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.AUDIT.TIMESTAMP</code>.
     */
    public LocalDateTime getTimestamp() {
        return (LocalDateTime) get(11);
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AuditRecord
     */
    public AuditRecord() {
        super(Audit.AUDIT);
    }

    /**
     * Create a detached, initialised AuditRecord
     */
    public AuditRecord(String tokenId, String userId, String credentialId, String ipAddress, String deviceId, String userAgent, String protocol, String serviceName, String httpOrigin, String rawContext, Boolean successful, LocalDateTime timestamp) {
        super(Audit.AUDIT);

        setTokenId(tokenId);
        setUserId(userId);
        setCredentialId(credentialId);
        setIpAddress(ipAddress);
        setDeviceId(deviceId);
        setUserAgent(userAgent);
        setProtocol(protocol);
        setServiceName(serviceName);
        setHttpOrigin(httpOrigin);
        setRawContext(rawContext);
        setSuccessful(successful);
        setTimestamp(timestamp);
        resetChangedOnNotNull();
    }
}
