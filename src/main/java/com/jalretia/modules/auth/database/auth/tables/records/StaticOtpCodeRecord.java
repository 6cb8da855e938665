package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;

import org.jooq.impl.UpdatableRecordImpl;
import org.jooq.Record1;

/**
 * A record of AUTH.STATIC_OTP_CODE, in the form jOOQ generates; the code reads and writes its
 * columns through the fields of the table class, so it has no column accessors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class StaticOtpCodeRecord extends UpdatableRecordImpl<StaticOtpCodeRecord> {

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
     * Create a detached StaticOtpCodeRecord
     */
    public StaticOtpCodeRecord() {
        super(StaticOtpCode.STATIC_OTP_CODE);
    }
}
