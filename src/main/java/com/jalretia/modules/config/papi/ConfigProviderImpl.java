/*
 * Resolves configuration objects from request parameters and serves the config instance for each
 * config type. getObjectId turns a type plus a name or id into a canonical ObjectId by looking it
 * up through Provisioning. getObjectAttributes and getConfig then pick a per-type config by that
 * type alone. Each config is built by its injected factory on first use and cached in a field. All
 * the lazy getters lock the same monitor, this provider, so concurrent first calls share one
 * instance per type.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AccountConfigFactory;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.CosConfigFactory;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigFactory;
import com.jalretia.lib.provisioning.DistributionListConfig;
import com.jalretia.lib.provisioning.DistributionListConfigFactory;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.lib.provisioning.DomainConfigFactory;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.provisioning.GlobalConfigFactory;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.provisioning.ServerConfigFactory;
import com.jalretia.lib.provisioning.SystemConfig;
import com.jalretia.lib.provisioning.SystemConfigFactory;

import java.util.List;

import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDistributionListException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchServerException;

/**
 * Bound as a singleton, so the cached configs below are shared by every caller that gets this
 * provider from the injector.
 */
@Singleton
public class ConfigProviderImpl implements ConfigProvider {

    private final Provisioning mProvisioning;

    private ServerConfigFactory mServerConfigFactory;
    private GlobalConfigFactory mGlobalConfigFactory;
    private DomainConfigFactory mDomainConfigFactory;
    private DistributionListConfigFactory mDistributionListConfigFactory;
    private DelegatedConfigFactory mDelegatedConfigFactory;
    private CosConfigFactory mCosConfigFactory;
    private AccountConfigFactory mAccountConfigFactory;
    private SystemConfigFactory mSystemConfigFactory;

    private final ConfigObjectAccessor mConfigObjectAccessor;

    /**
     * Cached config per type, null until the matching getter first runs; once set, each is kept
     * for the provider's lifetime and never reset.
     */
    private AccountConfig mAccountConfig;
    private CosConfig mCosConfig;
    private ServerConfig mServerConfig;
    private DomainConfig mDomainConfig;
    private DistributionListConfig mDistributionListConfig;
    private GlobalConfig mGlobalConfig;
    private DelegatedConfig mDelegatedConfig;
    private SystemConfig mSystemConfig;

    @Inject
    public ConfigProviderImpl(
            Provisioning provisioning,
            ConfigObjectAccessor configObjectAccessor,
            ServerConfigFactory serverConfigFactory,
            GlobalConfigFactory globalConfigFactory,
            DomainConfigFactory domainConfigFactory,
            DistributionListConfigFactory distributionListConfigFactory,
            DelegatedConfigFactory delegatedConfigFactory,
            CosConfigFactory cosConfigFactory,
            AccountConfigFactory accountConfigFactory,
            SystemConfigFactory systemConfigFactory
    )
    {
        mProvisioning = provisioning;
        mConfigObjectAccessor = configObjectAccessor;
        mSystemConfigFactory = systemConfigFactory;
        mServerConfigFactory = serverConfigFactory;
        mGlobalConfigFactory = globalConfigFactory;
        mDomainConfigFactory = domainConfigFactory;
        mDistributionListConfigFactory = distributionListConfigFactory;
        mDelegatedConfigFactory = delegatedConfigFactory;
        mCosConfigFactory = cosConfigFactory;
        mAccountConfigFactory = accountConfigFactory;
        mAccountConfig = null;
        mCosConfig = null;
        mServerConfig = null;
        mDomainConfig = null;
        mDistributionListConfig = null;
        mGlobalConfig = null;
        mDelegatedConfig = null;
        mSystemConfig = null;
    }

    @Override
    public ObjectId getObjectId(ZEPAPIContext context) throws ZxError
    {
        // Reads the 'type' parameter and the optional 'id'. ConfigType.valueOf throws
        // IllegalArgumentException for a name that isn't an enum constant. A missing id becomes
        // null, which the lookup branches below reject.
        return getObjectId(ConfigType.valueOf(context.getParameter("type")), context.getParameter("id", null));
    }

    /**
     * Each lookup branch throws its matching NoSuch exception when objectName is null or matches
     * nothing. In the null case the exception carries the name 'undefined', e.g. (account, null)
     * throws NoSuchAccountException("undefined").
     */
    @Override
    public ObjectId getObjectId(ConfigType configType, @Nullable String objectName)
    {
        switch (configType)
        {
            case account:
                if (objectName != null)
                {
                    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, objectName);
                    if (account != null)
                        return new ObjectId(ConfigType.account, account.getId());
                }
                throw new NoSuchAccountException(objectName == null ? "undefined" : objectName);
            case distributionList:
                if (objectName != null)
                {
                    Group group = ZEUtils.getGroupByNameOrId(mProvisioning, objectName);
                    if (group != null)
                        return new ObjectId(ConfigType.distributionList, group.getId());
                }
                throw new NoSuchDistributionListException(objectName == null ? "undefined" : objectName);
            case cos:
                if (objectName != null)
                {
                    Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, objectName);
                    if (cos != null)
                        return new ObjectId(ConfigType.cos, cos.getId());
                }
                throw new NoSuchCosException(objectName == null ? "undefined" : objectName);
            case domain:
                if (objectName != null)
                {
                    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, objectName);
                    if (domain != null)
                        return new ObjectId(ConfigType.domain, domain.getId());
                }
                throw new NoSuchDomainException(objectName == null ? "undefined" : objectName);
            case server:
                if (objectName != null)
                {
                    Server server = ZEUtils.getServerByNameOrId(mProvisioning, objectName);
                    if (server != null)
                        return new ObjectId(ConfigType.server, server.getId());
                }
                throw new NoSuchServerException(objectName == null ? "undefined" : objectName);
            // Any other type, such as global, needs no lookup: objectName is ignored and the
            // single global id is returned.
            default:
                return ObjectId.GLOBAL_ID;
        }
    }

    /**
     * Only the config type of objectId is used; the id itself is not consulted, so every account
     * yields the same list, that of the one cached AccountConfig.
     */
    @Override
    public List<Attribute> getObjectAttributes(ObjectId objectId)
    {
        switch (objectId.getConfigType())
        {
            case account:
                return getAccountConfig().getAttributeList();
            case distributionList:
                return getDistributionListConfig().getAttributeList();
            case cos:
                return getCosConfig().getAttributeList();
            case domain:
                return getDomainConfig().getAttributeList();
            case server:
                return getServerConfig().getAttributeList();
            case global:
                return getGlobalConfig().getAttributeList();
            case delegated:
                return getDelegatedConfig().getAttributeList();
            default:
                throw new RuntimeException();
        }
    }


    @Override
    public Config getConfig(ConfigType configType)
    {
        // Fails fast with a message when the provider was built with a null accessor, before any
        // config is created.
        if (mConfigObjectAccessor == null) {
            throw new RuntimeException("ConfigProvider not initialized");
        }

        // Dispatches to the same cached getters as getObjectAttributes, so the instance returned
        // here is the one whose attribute list that method reads.
        switch (configType) {
        case account: return getAccountConfig();
        case distributionList: return getDistributionListConfig();
        case cos: return getCosConfig();
        case domain: return getDomainConfig();
        case server: return getServerConfig();
        case global: return getGlobalConfig();
        case delegated: return getDelegatedConfig();
        default: throw new RuntimeException("Unsupported config type " + configType);
        }
    }

    /**
     * Every getter below follows this pattern: it is synchronized on the provider, so concurrent
     * first calls can't run a factory twice. It creates the config once and returns the cached
     * instance on every later call. All eight getters share the one monitor, so a slow factory
     * also delays the other getters.
     */
    @Override
    public synchronized GlobalConfig getGlobalConfig()
    {
        if (mGlobalConfig == null)
        {
            mGlobalConfig = mGlobalConfigFactory.create();
        }
        return mGlobalConfig;
    }

    @Override
    public synchronized ServerConfig getServerConfig()
    {
        if (mServerConfig == null)
        {
            mServerConfig = mServerConfigFactory.create();
        }
        return mServerConfig;
    }

    @Override
    public synchronized DomainConfig getDomainConfig()
    {
        if (mDomainConfig == null)
        {
            mDomainConfig = mDomainConfigFactory.create();
        }
        return mDomainConfig;
    }

    @Override
    public synchronized CosConfig getCosConfig()
    {
        if (mCosConfig == null)
        {
            mCosConfig = mCosConfigFactory.create();
        }
        return mCosConfig;
    }

    @Override
    public synchronized DelegatedConfig getDelegatedConfig()
    {
        if (mDelegatedConfig == null)
        {
            mDelegatedConfig = mDelegatedConfigFactory.create();
        }
        return mDelegatedConfig;
    }

    @Override
    public synchronized DistributionListConfig getDistributionListConfig()
    {
        if (mDistributionListConfig == null)
        {
            mDistributionListConfig = mDistributionListConfigFactory.create();
        }
        return mDistributionListConfig;
    }

    @Override
    public synchronized AccountConfig getAccountConfig()
    {
        if (mAccountConfig == null)
        {
            mAccountConfig = mAccountConfigFactory.create();
        }
        return mAccountConfig;
    }

    /**
     * SystemConfig has no branch in getConfig or getObjectAttributes, so this getter is the only
     * way to obtain it.
     */
    @Override
    public synchronized SystemConfig getSystemConfig()
    {
        if (mSystemConfig == null)
        {
            mSystemConfig = mSystemConfigFactory.create();
        }

        return mSystemConfig;
    }
}
