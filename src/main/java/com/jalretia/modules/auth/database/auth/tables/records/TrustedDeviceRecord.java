package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.TrustedDevice;

import java.time.LocalDateTime;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record3;

/**
 * A record of AUTH.TRUSTED_DEVICE, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class TrustedDeviceRecord extends UpdatableRecordImpl<TrustedDeviceRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Getter for <code>AUTH.TRUSTED_DEVICE.IP</code>.
     */
    public String getIp() {
        return (String) get(0);
    }

    /**
     * Getter for <code>AUTH.TRUSTED_DEVICE.DEVICE_ID</code>.
     */
    public String getDeviceId() {
        return (String) get(1);
    }

    /**
     * Getter for <code>AUTH.TRUSTED_DEVICE.ACCOUNT_ID</code>.
     */
    public String getAccountId() {
        return (String) get(2);
    }

    /**
     * Getter for <code>AUTH.TRUSTED_DEVICE.EXPIRATION_TIMESTAMP</code>.
     */
    public LocalDateTime getExpirationTimestamp() {
        return (LocalDateTime) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record3<String, String, String> key() {
        return (Record3) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached TrustedDeviceRecord
     */
    public TrustedDeviceRecord() {
        super(TrustedDevice.TRUSTED_DEVICE);
    }
}
