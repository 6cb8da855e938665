package com.jalretia.lib.jgroups;

import java.util.List;

/**
 * State of the config cluster as this node sees it: whether it runs, which members answer, and
 * whether this node's copy of the shared state is in sync.
 */
public interface ConfigStatus {
  boolean isRunning();

  boolean isStateSynced();

  List<String> getReachableNodes();

  List<String> getUnreachableNodes();
}
