/*
 * Wraps a Directory so that create, recursive create and both remove calls bump the shared
 * FsStatistics before delegating, while queries such as exists, isEmpty and size pass straight
 * through uncounted. Directories and files resolved by name or path, reached through getParent,
 * produced by create or yielded by directoryIterator and fileIterator are wrapped again with the
 * same statistics instance, so counting follows navigation through the tree. Asynchronous results
 * are relayed through a fresh promise that completes when the wrapped future does, carrying either
 * the wrapped result or the original cause.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.future.SimpleFutureListener;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;

import java.util.Iterator;

/**
 * A decorator around one Directory that is equal to another StatDirectory only when both the
 * wrapped directory and the statistics instance are equal.
 */
public class StatDirectory implements Directory {

	private final Directory mDirectory;
	/**
	 * This is shared with every wrapper created from this one, and because FsStatistics does not
	 * override equals, equality on it means the same instance.
	 */
	private FsStatistics mFsStatistics;

	public StatDirectory(Directory root, FsStatistics fsStatistics) {
		mDirectory = root;
		mFsStatistics = fsStatistics;
	}

	@Override
	public String getName() {
		return mDirectory.getName();
	}

	@Override
	public AbsolutePath getPath() {
		return mDirectory.getPath();
	}

	/**
	 * The parent is wrapped too, so operations started from it keep counting into the same
	 * statistics.
	 */
	@Override
	public Directory getParent() {
		return new StatDirectory(mDirectory.getParent(), mFsStatistics);
	}

	@Override
	public Future<Boolean, VfsError> exists() {
		return mDirectory.exists();
	}

	@Override
	public Future<Boolean, VfsError> isReadable() {
		return mDirectory.isReadable();
	}

	@Override
	public Future<Boolean, VfsError> isWriteable() {
		return mDirectory.isWriteable();
	}

	@Override
	public Future<Boolean, VfsError> isExecutable() {
		return mDirectory.isExecutable();
	}

	@Override
	public Directory resolveDirectory(String name) {
		return new StatDirectory(mDirectory.resolveDirectory(name), mFsStatistics);
	}

	@Override
	public Directory resolveDirectory(RelativePath path) {
		return new StatDirectory(mDirectory.resolveDirectory(path), mFsStatistics);
	}

	@Override
	public File resolveFile(RelativePath path) {
		return new StatFile(mDirectory.resolveFile(path), mFsStatistics);
	}

	@Override
	public File resolveFile(String name) {
		return new StatFile(mDirectory.resolveFile(name), mFsStatistics);
	}

	@Override
	public Future<Directory, VfsError> create() {
		Promise<Directory, VfsError> promise = new VfsPromise<>();

		// The count is taken before the underlying call starts, so a create that fails is still
		// counted.
		mFsStatistics.incrementDirectoryCreateCall();
		// The listener relays the outcome: on success the created directory is wrapped before
		// completing the promise, and on failure the cause is passed on unchanged.
		mDirectory.create().addListener(new FutureListener<Directory, VfsError>() {
			@Override
			public void operationComplete(Future<Directory, VfsError> future) throws Exception {
				if (future.isSuccess()) {
					promise.setSuccess(new StatDirectory(future.get(), mFsStatistics));
				} else {
					promise.setFailure(future.cause());
				}
			}
		});

		return promise;
	}

	@Override
	public Future<Directory, VfsError> createRecursive() {
		Promise<Directory, VfsError> promise = new VfsPromise<>();

		mFsStatistics.incrementDirectoryCreateRecursive();
		mDirectory.createRecursive().addListener(new FutureListener<Directory, VfsError>() {
			@Override
			public void operationComplete(Future<Directory, VfsError> future) throws Exception {
				if (future.isSuccess()) {
					promise.setSuccess(new StatDirectory(future.get(), mFsStatistics));
				} else {
					promise.setFailure(future.cause());
				}
			}
		});

		return promise;
	}

	@Override
	public Future<Void, VfsError> removeIfEmpty() {
		Promise<Void, VfsError> promise = new VfsPromise<>();

		mFsStatistics.incrementDirectoryRemoveIfEmptyDirectory();
		// The caller receives promise, which the listener on the wrapped removal future is given
		// to complete, rather than the wrapped future itself.
		mDirectory.removeIfEmpty().addListener(new SimpleFutureListener(promise));

		return promise;
	}

	@Override
	public Future<Void, VfsError> removeRecursive() {
		Promise<Void, VfsError> promise = new VfsPromise<>();

		mFsStatistics.incrementDirectoryRemoveRecursiveCall();
		mDirectory.removeRecursive().addListener(new SimpleFutureListener(promise));

		return promise;
	}

	@Override
	public Future<Iterator<Node>, VfsError> iterator() {
		// Nodes from this iterator come back as the wrapped directory gives them, without
		// statistics wrappers, unlike directoryIterator and fileIterator.
		return mDirectory.iterator();
	}

	@Override
	public Future<Iterator<Directory>, VfsError> directoryIterator() {
		Promise<Iterator<Directory>, VfsError> promise = new VfsPromise<>();

		mDirectory.directoryIterator().addListener(new FutureListener<Iterator<Directory>, VfsError>() {
			@Override
			public void operationComplete(Future<Iterator<Directory>, VfsError> future) throws Exception {
				if (future.isSuccess()) {
					// Each Directory is wrapped only when the caller pulls it with next(), not
					// here.
					promise.setSuccess(new StatDirectoryIterator(future.get(), mFsStatistics));
				} else {
					promise.setFailure(future.cause());
				}
			}
		});
		return promise;
	}

	@Override
	public Future<Iterator<File>, VfsError> fileIterator() {
		Promise<Iterator<File>, VfsError> promise = new VfsPromise<>();

		mDirectory.fileIterator().addListener(new FutureListener<Iterator<File>, VfsError>() {
			@Override
			public void operationComplete(Future<Iterator<File>, VfsError> future) throws Exception {
				if (future.isSuccess()) {
					promise.setSuccess(new StatFileIterator(future.get(), mFsStatistics));
				} else {
					promise.setFailure(future.cause());
				}
			}
		});
		return promise;
	}

	@Override
	public Future<WriteInfo, VfsError> copy(Directory copy) {
		// Passing this wrapper rather than the inner directory to VfsUtils.copy means any call the
		// copy makes on the source goes through the counting methods above.
		return VfsUtils.copy(this, copy);
	}

	@Override
	public Future<Boolean, VfsError> isEmpty() {
		return mDirectory.isEmpty();
	}

	@Override
	public Future<Void, VfsError> removeContent() {
		// Unlike the other methods, this one builds the promise with the VfsError.class
		// constructor instead of VfsPromise, and adds no count.
		Promise<Void, VfsError> promise = new Promise<>(VfsError.class);

		mDirectory.removeContent().addListener(new SimpleFutureListener(promise));

		return promise;
	}

	@Override
	public Future<Long, VfsError> size() {
		return mDirectory.size();
	}

	/**
	 * Two wrappers are equal when they wrap equal directories and share the same statistics.
	 * hashCode combines those same two fields with the usual 31 multiplier so it stays consistent
	 * with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StatDirectory nodes = (StatDirectory) o;

		if (!mDirectory.equals(nodes.mDirectory)) return false;
		if (!mFsStatistics.equals(nodes.mFsStatistics)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mDirectory.hashCode();
		result = 31 * result + mFsStatistics.hashCode();
		return result;
	}
}
