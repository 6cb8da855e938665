package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Otp;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.OTP, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class OtpRecord extends UpdatableRecordImpl<OtpRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.OTP.ID</code>.
     */
    public OtpRecord setId(String value) {
        set(0, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.USER_ID</code>.
     */
    public OtpRecord setUserId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.SECRET</code>.
     */
    public OtpRecord setSecret(String value) {
        set(2, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.LABEL</code>.
     */
    public OtpRecord setLabel(String value) {
        set(3, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.ISSUER</code>.
     */
    public OtpRecord setIssuer(String value) {
        set(4, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.ALGORITHM</code>.
     */
    public OtpRecord setAlgorithm(String value) {
        set(5, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.DIGITS_LENGTH</code>.
     */
    public OtpRecord setDigitsLength(Integer value) {
        set(6, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.PERIOD</code>.
     */
    public OtpRecord setPeriod(Integer value) {
        set(7, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.PIN</code>.
     */
    public OtpRecord setPin(Integer value) {
        set(8, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.PIN_PREPEND</code>.
     */
    public OtpRecord setPinPrepend(Boolean value) {
        set(9, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.ENABLED</code>.
     */
    public OtpRecord setEnabled(Boolean value) {
        set(10, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.CREATED</code>.
     */
    public OtpRecord setCreated(LocalDateTime value) {
        set(11, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.MODIFIED</code>.
     */
    public OtpRecord setModified(LocalDateTime value) {
        set(12, value);
        return this;
    }

    /**
     * Setter for <code>AUTH.OTP.FAILED_ATTEMPTS</code>.
     */
    public OtpRecord setFailedAttempts(Integer value) {
        set(13, value);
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
     * Create a detached OtpRecord
     */
    public OtpRecord() {
        super(Otp.OTP);
    }
}
