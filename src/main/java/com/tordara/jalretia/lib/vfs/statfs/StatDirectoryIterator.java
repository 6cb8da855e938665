/*
 * Adapts a directory iterator so each element it yields is a StatDirectory sharing the given
 * statistics, while hasNext and remove go straight to the wrapped iterator.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.jalretia.lib.vfs.Directory;

import java.util.Iterator;

public class StatDirectoryIterator implements Iterator<Directory> {

	private final Iterator<Directory> mDirectoryIterator;
	private final FsStatistics mFsStatistics;

	public StatDirectoryIterator(Iterator<Directory> directoryIterator, FsStatistics fsStatistics) {
		mDirectoryIterator = directoryIterator;
		mFsStatistics = fsStatistics;
	}

	@Override
	public boolean hasNext() {
		return mDirectoryIterator.hasNext();
	}

	@Override
	public Directory next() {
		// A new wrapper is created on each call.
		return new StatDirectory(mDirectoryIterator.next(), mFsStatistics);
	}

	@Override
	public void remove() {
		mDirectoryIterator.remove();
	}
}
