package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Otp;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.OTP, in the form jOOQ generates: one getter and setter per column, in
 * the column order of the table class.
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
     * Getter for <code>AUTH.OTP.ID</code>.
     */
    public String getId() {
        return (String) get(0);
    }

    /**
     * Setter for <code>AUTH.OTP.USER_ID</code>.
     */
    public OtpRecord setUserId(String value) {
        set(1, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.USER_ID</code>.
     */
    public String getUserId() {
        return (String) get(1);
    }

    /**
     * Setter for <code>AUTH.OTP.SECRET</code>.
     */
    public OtpRecord setSecret(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.SECRET</code>.
     */
    public String getSecret() {
        return (String) get(2);
    }

    /**
     * Setter for <code>AUTH.OTP.LABEL</code>.
     */
    public OtpRecord setLabel(String value) {
        set(3, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.LABEL</code>.
     */
    public String getLabel() {
        return (String) get(3);
    }

    /**
     * Setter for <code>AUTH.OTP.ISSUER</code>.
     */
    public OtpRecord setIssuer(String value) {
        set(4, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.ISSUER</code>.
     */
    public String getIssuer() {
        return (String) get(4);
    }

    /**
     * Setter for <code>AUTH.OTP.ALGORITHM</code>.
     */
    public OtpRecord setAlgorithm(String value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.ALGORITHM</code>.
     */
    public String getAlgorithm() {
        return (String) get(5);
    }

    /**
     * Setter for <code>AUTH.OTP.DIGITS_LENGTH</code>.
     */
    public OtpRecord setDigitsLength(Integer value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.DIGITS_LENGTH</code>.
     */
    public Integer getDigitsLength() {
        return (Integer) get(6);
    }

    /**
     * Setter for <code>AUTH.OTP.PERIOD</code>.
     */
    public OtpRecord setPeriod(Integer value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.PERIOD</code>.
     */
    public Integer getPeriod() {
        return (Integer) get(7);
    }

    /**
     * Setter for <code>AUTH.OTP.PIN</code>.
     */
    public OtpRecord setPin(Integer value) {
        set(8, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.PIN</code>.
     */
    public Integer getPin() {
        return (Integer) get(8);
    }

    /**
     * Setter for <code>AUTH.OTP.PIN_PREPEND</code>.
     */
    public OtpRecord setPinPrepend(Boolean value) {
        set(9, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.PIN_PREPEND</code>.
     */
    public Boolean getPinPrepend() {
        return (Boolean) get(9);
    }

    /**
     * Setter for <code>AUTH.OTP.ENABLED</code>.
     */
    public OtpRecord setEnabled(Boolean value) {
        set(10, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.ENABLED</code>.
     */
    public Boolean getEnabled() {
        return (Boolean) get(10);
    }

    /**
     * Setter for <code>AUTH.OTP.CREATED</code>.
     */
    public OtpRecord setCreated(LocalDateTime value) {
        set(11, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.CREATED</code>.
     */
    public LocalDateTime getCreated() {
        return (LocalDateTime) get(11);
    }

    /**
     * Setter for <code>AUTH.OTP.MODIFIED</code>.
     */
    public OtpRecord setModified(LocalDateTime value) {
        set(12, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.MODIFIED</code>.
     */
    public LocalDateTime getModified() {
        return (LocalDateTime) get(12);
    }

    /**
     * Setter for <code>AUTH.OTP.FAILED_ATTEMPTS</code>.
     */
    public OtpRecord setFailedAttempts(Integer value) {
        set(13, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.OTP.FAILED_ATTEMPTS</code>.
     */
    public Integer getFailedAttempts() {
        return (Integer) get(13);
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

    /**
     * Create a detached, initialised OtpRecord
     */
    public OtpRecord(String id, String userId, String secret, String label, String issuer, String algorithm, Integer digitsLength, Integer period, Integer pin, Boolean pinPrepend, Boolean enabled, LocalDateTime created, LocalDateTime modified, Integer failedAttempts) {
        super(Otp.OTP);

        setId(id);
        setUserId(userId);
        setSecret(secret);
        setLabel(label);
        setIssuer(issuer);
        setAlgorithm(algorithm);
        setDigitsLength(digitsLength);
        setPeriod(period);
        setPin(pin);
        setPinPrepend(pinPrepend);
        setEnabled(enabled);
        setCreated(created);
        setModified(modified);
        setFailedAttempts(failedAttempts);
        resetChangedOnNotNull();
    }
}
