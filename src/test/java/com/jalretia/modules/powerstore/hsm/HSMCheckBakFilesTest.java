/*
 * Lays out a message file and a byte-identical .bak copy in the same folder of a temp directory,
 * wraps the directory in NioFS, and runs HSMCheckBakFiles.doCheckFile on the .bak file. The check
 * must return true and leave the .bak file gone from disk.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.niofs.NioFS;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HSMCheckBakFilesTest
{
  @TempDir
  Path mRoot;

  @Test
  void aBakFileEqualToItsOriginalInTheSameFolderIsRemoved() throws Exception
  {
    // The folder path is relative to the NioFS root, so the same string resolves the file through
    // the VFS below.
    Path folder = Files.createDirectories(mRoot.resolve("0/2/msg/0"));
    Files.write(folder.resolve("256-17.msg"), "Subject: a\r\n\r\nbody\r\n".getBytes());
    Files.copy(folder.resolve("256-17.msg"), folder.resolve("256-17.msg.bak"));
    NioFS vfs = new NioFS(new AbsolutePath(mRoot.toString()));

    assertTrue(new HSMCheckBakFiles(null, vfs).doCheckFile(
      vfs.getRoot().resolveDirectory(new RelativePath("0/2/msg/0")).resolveFile("256-17.msg.bak")));
    assertFalse(Files.exists(folder.resolve("256-17.msg.bak")));
  }
}
