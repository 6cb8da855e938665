package com.jalretia.lib;

/**
 * Module should use this interface to handle periodical operations.
 */
public interface CronOperation extends Runnable
{
  ModuleName getModule();
  
  String getName();
  
  String getCronString();
  
  String getId();
  
  void setId(String id);
  
  @Override
  void run();
}
