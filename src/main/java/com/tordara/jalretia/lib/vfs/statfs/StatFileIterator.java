/*
 * Adapts a file iterator so each element it yields is a StatFile sharing the given statistics,
 * while hasNext and remove go straight to the wrapped iterator.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.jalretia.lib.vfs.File;

import java.util.Iterator;

public class StatFileIterator implements Iterator<File> {

	private final Iterator<File> mFileIterator;
	private final FsStatistics mFsStatistics;

	public StatFileIterator(Iterator<File> fileIterator, FsStatistics fsStatistics) {
		mFileIterator = fileIterator;
		mFsStatistics = fsStatistics;
	}

	@Override
	public boolean hasNext() {
		return mFileIterator.hasNext();
	}

	@Override
	public File next() {
		// A new wrapper is created on each call.
		return new StatFile(mFileIterator.next(), mFsStatistics);
	}

	@Override
	public void remove() {
		mFileIterator.remove();
	}
}
