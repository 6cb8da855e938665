package com.jalretia.modules.core.services.versions;

/**
 * Of ApiVersionService: thrown when the service can not be unregistered.
 */
public class ServiceDeletionException extends Exception
{
  public ServiceDeletionException(String message)
  {
    super(message);
  }
}
