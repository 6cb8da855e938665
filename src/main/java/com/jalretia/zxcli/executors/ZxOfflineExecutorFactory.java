package com.jalretia.zxcli.executors;

public interface ZxOfflineExecutorFactory {
  ZxOfflineExecutor create();
}
