/*
 * Interface through which handlers turn request data into ObjectIds, list an object's attributes
 * and reach the config object for each level.
 */
package com.jalretia.modules.config.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DistributionListConfig;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.provisioning.SystemConfig;

import java.util.List;

import javax.annotation.Nullable;

public interface ConfigProvider
{
  /**
   * Resolves the target object directly from the request context;
   * AddElementToCollectionAttributeHandler uses this form.
   */
  ObjectId getObjectId( ZEPAPIContext context ) throws ZxError;
  /**
   * objectName may be null. ConfigCommandHandler.getObjectId catches the NoSuch*Exception types
   * from this call and turns them into UnableToFind*Error.
   */
  ObjectId getObjectId(ConfigType type, @Nullable String objectName);

  List<Attribute> getObjectAttributes(ObjectId objectId);

  /**
   * Generic form that takes a ConfigType, next to one typed getter per level.
   */
  Config getConfig(ConfigType type);
  GlobalConfig getGlobalConfig();
  ServerConfig getServerConfig();
  DomainConfig getDomainConfig();
  CosConfig getCosConfig();
  DelegatedConfig getDelegatedConfig();
  DistributionListConfig getDistributionListConfig();
  AccountConfig getAccountConfig();
  SystemConfig getSystemConfig();

}
