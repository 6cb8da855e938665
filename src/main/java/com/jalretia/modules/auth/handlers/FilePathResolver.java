/*
 * Turns a caller-supplied path into a Path, resolving relative paths against the request's
 * workingDir parameter; resolveExistingFile adds a check that the file is present.
 */
package com.jalretia.modules.auth.handlers;

import com.jalretia.lib.Try;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.vfs.AbsolutePath;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

public class FilePathResolver {
  @Inject
  public FilePathResolver() {}

  public Try<Path> resolveExistingFile(ZEPAPIContext context, String optionalPath) {
    return resolvePath(context, optionalPath).flatMap(resolved -> {
      // A missing file becomes a failed Try holding NoSuchFileException with the resolved path,
      // rather than a thrown error.
      if (resolved.toFile().exists()) {
        return Try.success(resolved);
      } else {
        return Try.failure(new NoSuchFileException(resolved.toString(), null, "No such file"));
      }
    });
  }

  public Try<Path> resolvePath(ZEPAPIContext context, String optionalPath) {
    // Null fails up front; a leading slash keeps the path as given, otherwise "a/b" with
    // workingDir "/opt/x" becomes "/opt/x/a/b" before AbsolutePath handles it, and a missing
    // workingDir fails inside the Try.
    if (optionalPath == null) return Try.failure(new NullPointerException("Path is null."));
    return Try.of(() -> {
      AbsolutePath inputFilePath = optionalPath.startsWith("/") ?
                                    new AbsolutePath(optionalPath) : new AbsolutePath(
                                        context.getParameter("workingDir")
                                      + "/" + optionalPath);
      return Paths.get(inputFilePath.toString());
    });
  }
}
