/*
 * Represents a visitor with no account, identified only by the hash code it was created with and,
 * optionally, a secret. It holds no rights: no ACL bypass, no inherited ids, and an empty
 * capabilities container. Its session id stays empty until setSessionUuid is called. Outgoing
 * containers are handed back to the session manager with this user as the recipient.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;
import java.util.Collections;

public class DriveAnonymousUser implements DriveUser
{
  private final String mHashCode;
  private final String mSecret;
  private Optional<String> mSessionUuid;

  public DriveAnonymousUser(String hashCode)
  {
    // The secret stays null here, and toString then leaves it out.
    this(hashCode, null);
  }

  public DriveAnonymousUser(String hashCode, String secret)
  {
    mHashCode = hashCode;
    mSecret = secret;
    mSessionUuid = Optional.empty();
  }

  @Override
  public DriveUserType getType()
  {
    return DriveUserType.Anonymous;
  }

  @Override
  public String getUuid()
  {
    return mHashCode;
  }

  @Override
  public String getName()
  {
    return "Anonymous";
  }

  @Override
  public Optional<String> getSessionUuid()
  {
    return mSessionUuid;
  }

  @Override
  public boolean bypassAcl()
  {
    return false;
  }

  @Override
  public Collection<String> getInheritedUuids()
  {
    return Collections.emptyList();
  }

  @Override
  public void setSessionUuid(String sessionUuid)
  {
    mSessionUuid = Optional.of(sessionUuid);
  }

  @Override
  public Container getCapabilities()
  {
    return new ContainerImpl();
  }

  @Override
  public void send(DriveSessionManager manager, Container container, Optional<DriveRequestId> operationId)
  {
    manager.send(this, container, operationId);
  }

  public String getSecret()
  {
    return mSecret;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append(" {");
    sb.append("uuid: '").append(mHashCode).append('\'');
    if (mSecret != null) {
      // Only the secret's length is written, so the secret itself never appears in the string
      // output.
      sb.append("secret (length): '").append(mSecret.length()).append('\'');
    }
    sb.append("sessionUid: '").append(mSessionUuid).append('\'');
    sb.append(" }");
    return sb.toString();
  }
}
