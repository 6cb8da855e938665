/*
 * Wraps a FileStreamWriter and counts each write and truncate call in FsStatistics before
 * delegating, while seek and close pass through uncounted.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;

public class StatFileStreamWriter implements FileStreamWriter {

	private final FileStreamWriter mFileStreamWriter;
	private final FsStatistics mFsStatistics;

	public StatFileStreamWriter(FileStreamWriter fileStreamWriter, FsStatistics fsStatistics) {
		mFileStreamWriter = fileStreamWriter;
		mFsStatistics = fsStatistics;
	}

	@Override
	public Future<WriteInfo, VfsError> write(ByteBuf buf) {
		// incrementWriteBufferCall declares VfsError, so a thrown error becomes an already failed
		// future and the buffer is never handed to the wrapped writer.
		try {
			mFsStatistics.incrementWriteBufferCall();
		} catch (VfsError err) {
			return new VfsPromise<WriteInfo>().setFailure(err);
		}
		return mFileStreamWriter.write(buf);
	}

	@Override
	public Future<Null, VfsError> truncate(long size) {
		// The call counts whatever size is passed, including zero.
		mFsStatistics.incrementTruncateFileCall();
		return mFileStreamWriter.truncate(size);
	}

	@Override
	public Future<Null, VfsError> seek(long pos) {
		return mFileStreamWriter.seek(pos);
	}

	@Override
	public Future<WriteInfo, VfsError> close() {
		return mFileStreamWriter.close();
	}
}
