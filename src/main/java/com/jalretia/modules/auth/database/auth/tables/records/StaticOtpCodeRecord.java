package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.STATIC_OTP_CODE, in the form jOOQ generates: one getter and setter per column, in
 * the column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StaticOtpCodeRecord extends UpdatableRecordImpl<StaticOtpCodeRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.ID</code>.
     */
    public StaticOtpCodeRecord setId(String value) {
        set(0, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.ID</code>.
     */
    public String getId() {
        return (String) get(0);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.OTP_ID</code>.
     */
    public StaticOtpCodeRecord setOtpId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.OTP_ID</code>.
     */
    public String getOtpId() {
        return (String) get(1);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.CODE</code>.
     */
    public StaticOtpCodeRecord setCode(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.CODE</code>.
     */
    public String getCode() {
        return (String) get(2);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.ENABLED</code>.
     */
    public StaticOtpCodeRecord setEnabled(Boolean value) {
        set(3, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.ENABLED</code>.
     */
    public Boolean getEnabled() {
        return (Boolean) get(3);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.CREATED</code>.
     */
    public StaticOtpCodeRecord setCreated(LocalDateTime value) {
        set(4, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.CREATED</code>.
     */
    public LocalDateTime getCreated() {
        return (LocalDateTime) get(4);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.LAST_USED</code>.
     */
    public StaticOtpCodeRecord setLastUsed(LocalDateTime value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.LAST_USED</code>.
     */
    public LocalDateTime getLastUsed() {
        return (LocalDateTime) get(5);
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.USED</code>.
     */
    public StaticOtpCodeRecord setUsed(Integer value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.STATIC_OTP_CODE.USED</code>.
     */
    public Integer getUsed() {
        return (Integer) get(6);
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
     * Create a detached StaticOtpCodeRecord
     */
    public StaticOtpCodeRecord() {
        super(StaticOtpCode.STATIC_OTP_CODE);
    }

    /**
     * Create a detached, initialised StaticOtpCodeRecord
     */
    public StaticOtpCodeRecord(String id, String otpId, String code, Boolean enabled, LocalDateTime created, LocalDateTime lastUsed, Integer used) {
        super(StaticOtpCode.STATIC_OTP_CODE);

        setId(id);
        setOtpId(otpId);
        setCode(code);
        setEnabled(enabled);
        setCreated(created);
        setLastUsed(lastUsed);
        setUsed(used);
        resetChangedOnNotNull();
    }
}
