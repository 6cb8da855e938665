package com.tordara.jalretia.lib.vfs.walker;

import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;

import java.util.regex.Pattern;

/**
 * Filters only files with a name that does not match a regular expression.
 */
public class PatternFileNameFilter implements VfsFilter {

  private final Pattern mPattern;

  public PatternFileNameFilter(String pattern) {
    // An invalid expression throws PatternSyntaxException here, at construction.
    mPattern = Pattern.compile(pattern);
  }

  @Override
  public boolean accept(File file) {
    // find() matches anywhere in the name, so the pattern "tmp" rejects "a.tmp.txt".
    return !mPattern.matcher(file.getName()).find();
  }

  @Override
  public boolean accept(Directory directory) {
    return true;
  }
}
