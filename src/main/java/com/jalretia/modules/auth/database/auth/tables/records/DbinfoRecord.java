package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Dbinfo;

import org.jooq.impl.TableRecordImpl;

/**
 * A record of AUTH.DBINFO, in the form jOOQ generates; the code reads and writes its columns through the
 * fields of the table class, so it has no column accessors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DbinfoRecord extends TableRecordImpl<DbinfoRecord> {

    private static final long serialVersionUID = 1L;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached DbinfoRecord
     */
    public DbinfoRecord() {
        super(Dbinfo.DBINFO);
    }
}
