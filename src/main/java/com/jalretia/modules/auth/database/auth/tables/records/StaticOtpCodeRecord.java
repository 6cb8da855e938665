package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.STATIC_OTP_CODE, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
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
     * Setter for <code>AUTH.STATIC_OTP_CODE.OTP_ID</code>.
     */
    public StaticOtpCodeRecord setOtpId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.CODE</code>.
     */
    public StaticOtpCodeRecord setCode(String value) {
        set(2, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.ENABLED</code>.
     */
    public StaticOtpCodeRecord setEnabled(Boolean value) {
        set(3, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.CREATED</code>.
     */
    public StaticOtpCodeRecord setCreated(LocalDateTime value) {
        set(4, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.LAST_USED</code>.
     */
    public StaticOtpCodeRecord setLastUsed(LocalDateTime value) {
        set(5, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.STATIC_OTP_CODE.USED</code>.
     */
    public StaticOtpCodeRecord setUsed(Integer value) {
        set(6, value);
        return this;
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
}
