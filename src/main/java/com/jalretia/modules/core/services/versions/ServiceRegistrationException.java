package com.jalretia.modules.core.services.versions;

/**
 * Of ApiVersionService: thrown when the service can not be registered.
 */
public class ServiceRegistrationException extends Exception
{
  public ServiceRegistrationException(String message)
  {
    super(message);
  }
}
