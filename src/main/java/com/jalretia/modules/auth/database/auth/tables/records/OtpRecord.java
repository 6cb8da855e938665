package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Otp;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.OTP, in the form jOOQ generates; the code reads and writes its columns through the
 * fields of the table class, so it has no column accessors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class OtpRecord extends UpdatableRecordImpl<OtpRecord> {

    private static final long serialVersionUID = 1L;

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
