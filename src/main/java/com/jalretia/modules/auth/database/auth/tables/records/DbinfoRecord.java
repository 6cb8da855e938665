package com.jalretia.modules.auth.database.auth.tables.records;

import com.jalretia.modules.auth.database.auth.tables.Dbinfo;

import org.jooq.impl.TableRecordImpl;

/**
 * A record of AUTH.DBINFO, in the form jOOQ generates, with the column accessors the code uses, in the
 * column order of the table class.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DbinfoRecord extends TableRecordImpl<DbinfoRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>AUTH.DBINFO.VERSION</code>.
     */
    public DbinfoRecord setVersion(Integer value) {
        set(0, value);
        return this;
    }

    /**
     * Getter for <code>AUTH.DBINFO.VERSION</code>.
     */
    public Integer getVersion() {
        return (Integer) get(0);
    }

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
