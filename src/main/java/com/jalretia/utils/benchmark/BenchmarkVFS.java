/*
 * Command-line benchmark that times one file-system operation against one of three VFS
 * implementations rooted at a given path: copying, deleting, reading or writing a file or
 * directory. main parses positional and key/value arguments, builds a BenchmarkVFS around the
 * chosen implementation, runs one exec method, then prints the total time held by the shared
 * Chronometer. Each exec method does its setup untimed and wraps only the measured calls between
 * startChrono and stopChrono. Setup expects sourceFiles or sourceDirectories under the root to
 * already hold an entry named by the SOURCE option.
 */
package com.jalretia.utils.benchmark;

import com.google.inject.Injector;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.asyncfs.AsyncFS;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.lib.vfs.niofs.NioFS;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class BenchmarkVFS {

    /**
     * Implementation chosen in main; every path below is resolved from its root.
     */
    private ZxVFS mVirtualFileSystem;
    /**
     * Shared by all exec methods, so when one benchmark runs another as setup, both timed spans
     * add into the same total.
     */
    private Chronometer mChronometer = new Chronometer();
    /**
     * Chunks captured by execRead(true) and replayed in order by execWrite.
     */
    private List<ByteBuf> mDataRead = new ArrayList<>();
    /**
     * Name of the entry under sourceFiles or sourceDirectories; stays "undefined" when no SOURCE
     * option is given.
     */
    private String mSource;
    /**
     * Chunk size in bytes for READ and WRITE; -1 means unset, and execRead turns it into 1.
     */
    private Integer mValue;
    private static Injector sInjector;

    private BenchmarkVFS(final ZxVFS virtualFileSystem, final String source, final Integer parameterInteger) {
        mVirtualFileSystem = virtualFileSystem;
        mSource = source;
        mValue = parameterInteger;
    }

    /**
     * Arguments are the type, the operation and an optional path, then key/value pairs from index
     * 3. Pairs are read only when there are more than four arguments. E.g. "nio read /data source
     * a.txt paramint 4096" selects NioFS at /data and reads sourceFiles/a.txt in 4096-byte chunks.
     */
    public static void main(final String[] args) throws Exception {
        // Fewer than two arguments prints the help and exits with status 0.
        if (args.length < 2) { printHelp(); System.exit(0); }
        String source = "undefined";
        Integer value = -1;
        final String vfsType = args[0].toUpperCase();
        final String operation = args[1].toUpperCase();
        final String path = args.length > 2 ? args[2] : "/home/benchuser/BenchmarkTests";

        if (args.length > 4) {
            // Stepping by two pairs each key with its value; the (i+1) bound drops a trailing key
            // that has no value, and unknown keys are skipped.
            for(int i = 3; (i+1) < args.length; i+=2) {
                if (args[i].toUpperCase().equals("SOURCE")) {
                    source = args[(i + 1)];
                } else if (args[i].toUpperCase().equals("PARAMINT")) {
                    // A non-numeric PARAMINT value makes Integer.parseInt throw
                    // NumberFormatException, which leaves main.
                    value = Integer.parseInt(args[(i + 1)]);
                }
            }
        }

        final BenchmarkVFS benchmarkVFS;
        // An unknown type only prints the help; no benchmark runs and main returns normally.
        if (!vfsType.equals("BLOCK") && !vfsType.equals("NIO") && !vfsType.equals("ASYNC")) {
            printHelp();
        } else {
            if (vfsType.equals("BLOCK")) {
                System.out.println("Block File System selected");
                final AbsolutePath absolutePath = new AbsolutePath(path);
                benchmarkVFS =  new BenchmarkVFS(new BlockingFS(absolutePath), source, value);
            } else if (vfsType.equals("NIO")) {
                System.out.println("Nio File System selected");
                final AbsolutePath absolutePath = new AbsolutePath(path);
                benchmarkVFS =  new BenchmarkVFS(new NioFS(absolutePath), source, value);
            } else if (vfsType.equals("ASYNC")) {
                System.out.println("Async File System selected");
                final AbsolutePath absolutePath = new AbsolutePath(path);
                benchmarkVFS =  new BenchmarkVFS(new AsyncFS(absolutePath), source, value);
            } else { System.out.println("File System not found"); benchmarkVFS = null; System.exit(1); }

            if (operation.equals("COPYFILE")) {
                System.out.println("Copy file operation selected");
                benchmarkVFS.execCopyFile();
            } else if (operation.equals("COPYDIR")) {
                System.out.println("Copy directory operation selected");
                benchmarkVFS.execCopyDirectory();
            } else if (operation.equals("DELETEFILE")) {
                System.out.println("Delete file operation selected");
                benchmarkVFS.execDeleteFile();
            } else if (operation.equals("DELETEDIR")) {
                System.out.println("Delete file operation selected");
                benchmarkVFS.execDeleteDirectory();
            } else if (operation.equals("READ")) {
                System.out.println("Read operation selected");
                benchmarkVFS.execRead(false);
            } else if (operation.equals("WRITE")) {
                System.out.println("Write file operation selected");
                benchmarkVFS.execWrite();
            } else { System.out.println("Operation not found"); }
            benchmarkVFS.printChronoResults();
        }
    }

    private static void printHelp() {
        System.out.println("Wrong arguments:");
        System.out.println("    Arg1(M) : File System Type ('BLOCK','','','')");
        System.out.println("    Arg2(M) : Operation Type   ('COPYFILE','COPYDIR','DELETEFILE','DELETEDIR','WRITE','READ')");
        System.out.println("    Arg3(O) : Absolute Path");
        System.out.println("    Arg4(O) : Source File or Directory");
    }

    /**
     * Recreates an empty destinationFiles, creates the target file, then times copying
     * sourceFiles/<source> onto it. execDeleteFile also runs this as its setup.
     */
    private void execCopyFile() throws VfsError {
        //Preprocess
        mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").createRecursive().syncAndGet().removeContent();
        mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).create();
        //Operation
        mChronometer.startChrono();
        // Only the copy, waited on with syncAndGet, falls inside the timed span.
        mVirtualFileSystem.getRoot().resolveDirectory("sourceFiles").resolveFile(mSource).copy(
                mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource)).syncAndGet();
        mChronometer.stopChrono();
    }

    /**
     * Clears destinationDirectories, then times copying sourceDirectories/<source> into a
     * directory of the same name.
     */
    private void execCopyDirectory() throws VfsError {
        //Preprocess
        mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").createRecursive().syncAndGet().removeContent();
        //Operation
        mChronometer.startChrono();
        mVirtualFileSystem.getRoot().resolveDirectory("sourceDirectories").resolveDirectory(mSource).copy(
                mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").resolveDirectory(mSource).create().syncAndGet()).syncAndGet();
        mChronometer.stopChrono();
    }

    /**
     * Runs the copy benchmark first so the file exists, then times its removal; because the
     * chronometer adds spans, the printed total is copy time plus delete time.
     */
    private void execDeleteFile() throws VfsError {
        //Preprocess
        execCopyFile();
        //Operation
        mChronometer.startChrono();
        mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).remove().syncAndGet();
        mChronometer.stopChrono();
    }

    /**
     * Copies the directory first, then times emptying and removing destinationDirectories; the
     * printed total includes the copy time.
     */
    private void execDeleteDirectory() throws VfsError {
        //Preprocess
        execCopyDirectory();
        //Operation
        mChronometer.startChrono();
        // Content is cleared first so that removeIfEmpty finds the directory empty.
        mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").removeContent().syncAndGet();
        mVirtualFileSystem.getRoot().resolveDirectory("destinationDirectories").removeIfEmpty().syncAndGet();
        mChronometer.stopChrono();
    }

    /**
     * Reads sourceFiles/<source> into one buffer of mValue bytes, reading again until a read
     * leaves the writer index at zero. When enableStoreData is true, each non-empty result is
     * copied into mDataRead. The stream is opened and the buffer allocated before the timer
     * starts.
     */
    private void execRead(final boolean enableStoreData) throws VfsError {

        // -1 is the unset marker from main, so reads default to one-byte chunks.
        if (mValue.equals(-1)) {
            mValue = 1;
        }

        final FileStreamReader fileStreamReader = mVirtualFileSystem.getRoot().resolveDirectory("sourceFiles").resolveFile(mSource)
                .openReaderStream();
        final ByteBuf byteBuf = Unpooled.buffer(mValue);

        //Operation
        mChronometer.startChrono();
        fileStreamReader.read(byteBuf);
        // copy() keeps a snapshot, because the same buffer is used again by the next read.
        if (enableStoreData) { mDataRead.add(byteBuf.copy()); }
        while (byteBuf.writerIndex() != 0) {
            fileStreamReader.read(byteBuf);
            // The writer-index check keeps the final empty read out of mDataRead.
            if (enableStoreData && byteBuf.writerIndex() != 0) { mDataRead.add(byteBuf.copy()); }
        }
        mChronometer.stopChrono();
        // The stream is closed after stopChrono, so closing is not timed.
        fileStreamReader.close();

    }

    /**
     * Removes any earlier target in destinationFiles and reads the whole source into memory with
     * execRead(true). It then creates the target, opens a writer and times writing the stored
     * chunks in order.
     */
    private void execWrite() throws VfsError {
        //Preprocess
        if (mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").createRecursive().syncAndGet()
                .resolveFile(mSource).exists().syncAndGet())
        { mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).remove().syncAndGet(); }
        // execRead starts and stops the chronometer itself, adding the read time to the total.
        execRead(true);
        mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles").resolveFile(mSource).create();
        final FileStreamWriter fileStreamWriter = mVirtualFileSystem.getRoot().resolveDirectory("destinationFiles")
                .resolveFile(mSource).openWriterStream();

        //Operation
        System.out.println("Preprocessing ended, starting write");
        final ListIterator<ByteBuf> it = mDataRead.listIterator(0);

        // restartChrono zeroes the total, so the read time from execRead is dropped and only the
        // writes are reported.
        mChronometer.restartChrono();
        while(it.hasNext()) {
            final ByteBuf byteBuf = it.next();
            fileStreamWriter.write(byteBuf);
        }
        mChronometer.stopChrono();
        // The writer is closed after the timer stops, so closing is not part of the measured time.
        fileStreamWriter.close();
    }

    private void printChronoResults() {
        mChronometer.printTimeLapse();
        return;
    }

}
