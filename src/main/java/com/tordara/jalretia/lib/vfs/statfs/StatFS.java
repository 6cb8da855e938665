/*
 * Wraps a ZxVFS so that everything reached from getRoot is a counting StatDirectory tied to the
 * given FsStatistics. Calls on the filesystem itself, such as available space, capabilities, bulk
 * delete and path normalization, are forwarded without counting.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.modules.powerstore.StoreType;

public class StatFS implements ZxVFS {
	
	private final ZxVFS mFS;
	private final FsStatistics mFsStatistics;
	
	/**
	 * Create new stat filesystem
	 * @param zxVFS base fs
	 * @param fsStatistics statistics of the fs
	 */
	public StatFS(ZxVFS zxVFS, FsStatistics fsStatistics) {
		mFS = zxVFS;
		mFsStatistics = fsStatistics;
	}
	
	/**
	 * The body is empty, so startup is not forwarded to the wrapped filesystem.
	 */
	@Override
	public void startup() {
		
	}
	
	@Override
	public Directory getRoot() {
		return new StatDirectory(mFS.getRoot(), mFsStatistics);
	}
	
	@Override
	public long getAvailableSpace() {
		return mFS.getAvailableSpace();
	}
	
	@Override
	public boolean hasReadCapability() {
		return mFS.hasReadCapability();
	}
	
	@Override
	public boolean hasWriteCapability() {
		return mFS.hasWriteCapability();
	}
	
	@Override
	public StoreType getStoreType() {
		return mFS.getStoreType();
	}
	
	@Override
	public IContainerList<IContainer> delete(IContainerList<IContainer> files) {
		// Bulk deletes go directly to the wrapped filesystem and add nothing to the remove
		// counters.
		return mFS.delete(files);
	}
	
	@Override
	public String getName() {
		return mFS.getName();
	}
	
	@Override
	public int getBulkDeleteSize() {
		return mFS.getBulkDeleteSize();
	}
	
	@Override
	public String normalizePath(AbsolutePath path) {
		return mFS.normalizePath(path);
	}
	
	@Override
	public ZxVFS subFS(String path) {
		// This always throws UnsupportedOperationException, so no sub-filesystem can be obtained
		// through this wrapper.
		throw new UnsupportedOperationException();
	}
}
