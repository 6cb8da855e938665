package com.jalretia.modules.drive.accessor;

/**
 * Walks a tree of drive nodes: visit is called for each element while continueVisit is true, and
 * endVisit once at the end, however the walk ends.
 */
public interface DriveVisitor<T>
{
  void visit(T element);

  boolean continueVisit();

  void endVisit();
}
