package com.jalretia.modules.core.services.versions;

/**
 * Of ApiVersionService: thrown when this server has already registered the service.
 */
public class ServiceAlreadyDeployedException extends Exception
{
  public ServiceAlreadyDeployedException(String message)
  {
    super(message);
  }
}
