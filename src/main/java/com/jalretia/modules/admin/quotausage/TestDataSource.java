/*
 * Keeps quota records in memory under the QuotaUsageDataSource contract. appendUserQuotaUsage adds
 * pairs to a list, initialize starts an iterator at the head of that list, and
 * getNextQuotaUsageData walks it, throwing EOFException at the end just as reading the real file
 * does. Appending while an iteration is open makes the ArrayList iterator throw
 * ConcurrentModificationException on its next call.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZxPair;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TestDataSource implements QuotaUsageDataSource {

    private List<ZxPair<Date, QuotaUsageData>> mList = null;
    private Iterator<ZxPair<Date, QuotaUsageData>> mIterator = null;
    private final Date           mMonth;

    public TestDataSource(Date month) {
        mMonth = month;
        mList = new ArrayList<ZxPair<Date, QuotaUsageData>>();
    }

    @Override
    public Date getMonth() {
        return mMonth;
    }

    @Override
    public boolean createParentDirectory() {
        return true;
    }

    @Override
    public void initialize() {
        mIterator = mList.iterator();
    }

    @Override
    public void close() {
        // After close, reads fail until initialize is called again.
        mIterator = null;
    }

    @Override
    public ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException {
        if (!mIterator.hasNext()) throw new EOFException();
        return mIterator.next();
    }

    @Override
    public void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData) throws IOException {
        mList.add(new ZxPair<Date, QuotaUsageData>(day, quotaUsageData));
    }
}
