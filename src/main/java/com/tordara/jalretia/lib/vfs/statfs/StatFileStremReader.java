/*
 * Wraps a FileStreamReader and counts both read overloads under the same read-stream counter,
 * while size, seek, current position and close pass through uncounted.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;

import io.netty.buffer.ByteBuf;

public class StatFileStremReader implements FileStreamReader {

	private final FileStreamReader mFileStreamReader;
	private final FsStatistics mFsStatistics;

	public StatFileStremReader(FileStreamReader fileStreamReader, FsStatistics fsStatistics) {
		mFileStreamReader = fileStreamReader;
		mFsStatistics = fsStatistics;
	}

	@Override
	public Future<Void, VfsError> read(ByteBuf buf) {
		// This counts calls, not bytes, so a read into a large buffer and one into a small buffer
		// each add one.
		mFsStatistics.incrementReadStreamCall();
		return mFileStreamReader.read(buf);
	}

	@Override
	public Future<Void, VfsError> read(ByteBuf buf, long bytesToRead) {
		// This uses the same counter as read(buf), so the statistics cannot tell the two overloads
		// apart.
		mFsStatistics.incrementReadStreamCall();
		return mFileStreamReader.read(buf, bytesToRead);
	}

	@Override
	public long size() throws VfsError {
		return mFileStreamReader.size();
	}

	@Override
	public void seek(long pos) throws VfsError {
		mFileStreamReader.seek(pos);
	}

	@Override
	public long getCurrentSeek() {
		return mFileStreamReader.getCurrentSeek();
	}

	@Override
	public Future<IoStats, VfsError> close() {
		return mFileStreamReader.close();
	}
}
