/*
 * Counts calls made through the counting wrappers of the virtual filesystem, with one long counter
 * per kind of operation, and exports a snapshot of all counters as a keyed container. The wrappers
 * share one instance and call the matching increment method before handing each operation to the
 * wrapped node or stream, so a count grows even when the operation later fails. getContainer reads
 * the current values at the moment of the call, so later increments do not change a container
 * already returned.
 */
package com.tordara.jalretia.lib.vfs.statfs;

import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.jalretia.lib.vfs.VfsError;

public class FsStatistics {

	/**
	 * These are the keys under which getContainer publishes the counters, one key per counter
	 * field below; a reader of the container must look values up by these names.
	 */
	public static final String READ_ALL_FILE_CALL = "read_all_file_call";
	public static final String CREATE_FILE_CALL = "create_file_call";
	public static final String REMOVE_FILE_CALL = "remove_file_call";
	public static final String COPY_FILE_CALL = "copy_file_call";
	public static final String RENAME_FILE_CALL = "rename_file_call";
	public static final String FILE_SIZE_CALL = "file_size_call";
	public static final String FILE_WRITE_BUFFER_CALL = "file_write_buffer_call";
	public static final String FILE_TRUNCATE_CALL = "file_truncate_call";
	public static final String FILE_READ_STREAM_CALL = "file_read_stream_call";
	public static final String DIRECTORY_CREATE_CALL = "directory_create_call";
	public static final String DIRECTORY_CREATE_RECURSIVE = "directory_create_recursive";
	public static final String DIRECTORY_REMOVE_IF_EMPTY_CALL = "directory_remove_if_empty_call";
	public static final String DIRECTORY_REMOVE_RECURSIVE_CALL = "directory_remove_recursive_call";

	/**
	 * Every counter starts at zero and only grows, since nothing in this class resets or
	 * decrements them.
	 */
	private long mReadAllFileCall = 0;
	private long mCreateFileCall = 0;
	private long mRemoveFileCall = 0;
	private long mCopyFileCall =  0;
	private long mRenamedFileCall = 0;
	private long mFileSizeCall = 0;
	private long mWriteBufferCall = 0;
	private long mTruncateFileCall = 0;
	private long mReadStreamCall = 0;
	private long mDirectoryCreateCall = 0;
	private long mDirectoryCreateRecursive = 0;
	private long mDirectoryRemoveIfEmptyCall = 0;
	private long mDirectoryRemoveRecursiveCall = 0;

	public void incrementReadAllFileCall() {
		mReadAllFileCall++;
	}

	public void incrementCreateFileCall() {
		mCreateFileCall++;
	}

	public void incrementRemoveFileCall() {
		mRemoveFileCall++;
	}

	public void incrementCopyFileCall() {
		mCopyFileCall++;
	}

	public void incrementRenameFileCall() {
		mRenamedFileCall++;
	}

	public void incrementFileSizeCall() {
		mFileSizeCall++;
	}

	/**
	 * It declares VfsError although the body only increments, so StatFileStreamWriter.write wraps
	 * the call and turns a thrown error into a failed future.
	 */
	public void incrementWriteBufferCall() throws VfsError {
		mWriteBufferCall++;
	}

	public void incrementTruncateFileCall() {
		mTruncateFileCall++;
	}

	public void incrementReadStreamCall() {
		mReadStreamCall++;
	}

	public void incrementDirectoryCreateCall() {
		mDirectoryCreateCall++;
	}

	public void incrementDirectoryCreateRecursive() {
		mDirectoryCreateRecursive++;
	}

	/**
	 * Counts removeIfEmpty calls on directories and is published under
	 * DIRECTORY_REMOVE_IF_EMPTY_CALL.
	 */
	public void incrementDirectoryRemoveIfEmptyDirectory() {
		mDirectoryRemoveIfEmptyCall++;
	}

	public void incrementDirectoryRemoveRecursiveCall() {
		mDirectoryRemoveRecursiveCall++;
	}

	/**
	 * Builds a new container on each call holding all thirteen counters. For example, a fresh
	 * instance after two readAll calls yields read_all_file_call = 2 and zero for every other key.
	 */
	public Container getContainer() {
		Container container = new Container();
		container.put(READ_ALL_FILE_CALL, IContainer.Value.from(mReadAllFileCall));
		container.put(CREATE_FILE_CALL, IContainer.Value.from(mCreateFileCall));
		container.put(REMOVE_FILE_CALL, IContainer.Value.from(mRemoveFileCall));
		container.put(COPY_FILE_CALL, IContainer.Value.from(mCopyFileCall));
		container.put(RENAME_FILE_CALL, IContainer.Value.from(mRenamedFileCall));
		container.put(FILE_SIZE_CALL, IContainer.Value.from(mFileSizeCall));
		container.put(FILE_WRITE_BUFFER_CALL, IContainer.Value.from(mWriteBufferCall));
		container.put(FILE_TRUNCATE_CALL, IContainer.Value.from(mTruncateFileCall));
		container.put(FILE_READ_STREAM_CALL, IContainer.Value.from(mReadStreamCall));
		container.put(DIRECTORY_CREATE_CALL, IContainer.Value.from(mDirectoryCreateCall));
		container.put(DIRECTORY_CREATE_RECURSIVE, IContainer.Value.from(mDirectoryCreateRecursive));
		container.put(DIRECTORY_REMOVE_IF_EMPTY_CALL, IContainer.Value.from(mDirectoryRemoveIfEmptyCall));
		container.put(DIRECTORY_REMOVE_RECURSIVE_CALL, IContainer.Value.from(mDirectoryRemoveRecursiveCall));
		return container;
	}
}
