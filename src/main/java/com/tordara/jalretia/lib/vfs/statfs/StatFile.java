/*
 * Wraps a File so that readAll, size, create, remove, copy and rename bump the shared FsStatistics
 * before delegating, while the streams it opens count their own reads, writes and truncates.
 * Parents, created files and opened streams come back wrapped with the same statistics instance.
 * The OutputStream and InputStream wrapper methods build on openWriterStream and openReaderStream,
 * so they get the counting streams as well. Existence and permission checks are relayed through
 * fresh promises and are not counted.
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
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.OutputStreamFileWriterWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

public class StatFile implements File {

	private final File mFile;
	private FsStatistics mFsStatistics;

	public StatFile(File file, FsStatistics fsStatistics) {
		mFile = file;
		mFsStatistics = fsStatistics;
	}

	@Override
	public String getName() {
		return mFile.getName();
	}

	@Override
	public AbsolutePath getPath() {
		return mFile.getPath();
	}

	@Override
	public Directory getParent() {
		return new StatDirectory(mFile.getParent(), mFsStatistics);
	}

	@Override
	public Future<Boolean, VfsError> exists() {
		// The caller gets a new promise completed from the wrapped exists future rather than that
		// future itself.
		Promise<Boolean, VfsError> promise = new VfsPromise<>();
		mFile.exists().addListener(new SimpleFutureListener<>(promise));
		return promise;
	}

	@Override
	public Future<Boolean, VfsError> isReadable() {
		Promise<Boolean, VfsError> promise = new VfsPromise<>();
		mFile.isReadable().addListener(new SimpleFutureListener<>(promise));
		return promise;
	}

	@Override
	public Future<Boolean, VfsError> isWriteable() {
		Promise<Boolean, VfsError> promise = new VfsPromise<>();
		mFile.isWriteable().addListener(new SimpleFutureListener<>(promise));
		return promise;
	}

	@Override
	public FileStreamWriter openWriterStream() throws VfsError {
		return new StatFileStreamWriter(mFile.openWriterStream(), mFsStatistics);
	}

	@Override
	public FileStreamReader openReaderStream() throws VfsError {
		// The returned reader counts each read call made on it.
		return new StatFileStremReader(mFile.openReaderStream(), mFsStatistics);
	}

	@Override
	public Future<byte[], VfsError> readAll() {
		// The count is taken before the call starts, so a read that fails still counts.
		mFsStatistics.incrementReadAllFileCall();
		return mFile.readAll();
	}

	@Override
	public Future<Long, VfsError> size() {
		mFsStatistics.incrementFileSizeCall();
		return mFile.size();
	}

	@Override
	public Future<Long, VfsError> lastModified() {
		mFsStatistics.incrementFileSizeCall();
		return mFile.lastModified();
	}

	@Override
	public Future<File, VfsError> create() {
		Promise<File, VfsError> promise = new VfsPromise<>();

		// As in StatDirectory.create, the count comes before the call, and on success the new file
		// is wrapped so later calls on it keep counting.
		mFsStatistics.incrementCreateFileCall();
		mFile.create().addListener(new FutureListener<File, VfsError>() {
			@Override
			public void operationComplete(Future<File, VfsError> future) throws Exception {
				if (future.isSuccess()) {
					promise.setSuccess(new StatFile(future.get(), mFsStatistics));
				} else {
					promise.setFailure(future.cause());
				}
			}
		});

		return promise;
	}

	@Override
	public Future<Void, VfsError> remove() {
		Promise<Void, VfsError> promise = new VfsPromise<>();

		mFsStatistics.incrementRemoveFileCall();
		mFile.remove().addListener(new SimpleFutureListener<>(promise));

		return promise;
	}

	@Override
	public Future<WriteInfo, VfsError> copy(File file) {
		mFsStatistics.incrementCopyFileCall();
		// A copy counts once here regardless of file size, and the target is passed through as
		// given.
		return mFile.copy(file);
	}

	@Override
	public Future<Void, VfsError> rename(String name) {
		mFsStatistics.incrementRenameFileCall();
		return mFile.rename(name);
	}

	@Override
	public OutputStreamFileWriterWrapper openOutputStreamWrapper() throws VfsError {
		// This wraps the counting writer from openWriterStream, not the raw writer of the wrapped
		// file.
		return new OutputStreamFileWriterWrapper(openWriterStream());
	}

	@Override
	public OutputStreamFileWriterWrapper openOutputStreamWrapper(long filePosition) throws VfsError {
		FileStreamWriter streamWriter = openWriterStream();
		// Seeks the counted writer to filePosition before wrapping it; the seek itself adds no
		// count. A seek that fails closes the writer again.
		try {
			streamWriter.seek(filePosition).syncAndGet();
		} catch (VfsError error) {
			streamWriter.close();
			throw error;
		}
		return new OutputStreamFileWriterWrapper(streamWriter);
	}

	@Override
	public InputStreamFileReaderWrapper openInputStreamWrapper() throws VfsError {
		// This wraps the counting reader from openReaderStream, not the raw reader of the wrapped
		// file.
		return new InputStreamFileReaderWrapper(openReaderStream());
	}

	/**
	 * Equality and hashCode follow StatDirectory, so both the wrapped file and the statistics
	 * instance must match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StatFile statFile = (StatFile) o;

		if (!mFile.equals(statFile.mFile)) return false;
		if (!mFsStatistics.equals(statFile.mFsStatistics)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mFile.hashCode();
		result = 31 * result + mFsStatistics.hashCode();
		return result;
	}
}
