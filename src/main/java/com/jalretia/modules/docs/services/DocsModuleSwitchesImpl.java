/*
 * Builds the docs module's on/off switches. Three of them wrap anonymous services that register a
 * handler or SOAP service on start and unregister it on stop, and two wrap injected services
 * directly. All five are grouped into one aggregate module switch, which is exposed on its own and
 * also first in the full switch list. The switches and their services are created once in the
 * constructor and kept for the singleton's lifetime, so every call returns the same switch
 * objects.
 */
package com.jalretia.modules.docs.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.ModuleServiceSwitch;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.modules.docs.cluster.ClusterStatusProviderService;
import com.jalretia.modules.docs.http.DocsRedirector;
import com.jalretia.modules.docs.http.WopiHandler;
import com.jalretia.modules.docs.http.ZimletSoapService;

import java.util.Arrays;
import java.util.List;

import org.openzal.zal.http.HttpServiceManager;
import org.openzal.zal.soap.SoapServiceManager;

@Singleton
public class DocsModuleSwitchesImpl implements DocsServiceSwitches
{
  /**
   * Aggregate switch over the five individual switches; it is also what getModuleSwitch returns.
   */
  private final ModuleServiceSwitch mModuleServiceSwitch;
  private final HttpServiceManager mHttpServiceManager;
  private final WopiHandler mWopiHandler;
  private final SoapServiceManager mSoapServiceManager;
  private final ZimletSoapService mZimletSoapService;
  private final DocsRedirector mDocsRedirector;
  private final TokenProviderService mTokenProviderService;
  private final ClusterStatusProviderService mClusterStatusProviderService;
  private final SimpleServiceSwitch mWopiServiceSwitch;
  private final SimpleServiceSwitch mDocsRedirectorServiceSwitch;
  private final SimpleServiceSwitch mSoapServiceSwitch;
  private final SimpleServiceSwitch mTokenProviderServiceSwitch;
  private final SimpleServiceSwitch mClusterStatusProviderServiceSwitch;

  @Inject
  public DocsModuleSwitchesImpl(
    HttpServiceManager httpServiceManager,
    WopiHandler wopiHandler,
    SoapServiceManager soapServiceManager,
    ZimletSoapService zimletSoapService,
    DocsRedirector docsRedirector,
    TokenProviderService tokenProviderService,
    ClusterStatusProviderService clusterStatusProviderService
  )
  {
    mHttpServiceManager = httpServiceManager;
    mWopiHandler = wopiHandler;
    mSoapServiceManager = soapServiceManager;
    mZimletSoapService = zimletSoapService;
    mDocsRedirector = docsRedirector;
    mTokenProviderService = tokenProviderService;
    mClusterStatusProviderService = clusterStatusProviderService;

    // Start and stop call the same manager with the same handler instance, so stopping takes away
    // exactly what starting added.
    mWopiServiceSwitch = new SimpleServiceSwitch(
      "wopi",
      new Service()
      {
        @Override
        public void start()
          throws ServiceStartException
        {
          mHttpServiceManager.registerHandler(mWopiHandler);
        }

        @Override
        public void stop()
        {
          mHttpServiceManager.unregisterHandler(mWopiHandler);
        }
      }
    );

    mDocsRedirectorServiceSwitch = new SimpleServiceSwitch(
      "docs-iframe-redirector",
      new Service()
      {
        @Override
        public void start()
          throws ServiceStartException
        {
          mHttpServiceManager.registerHandler(mDocsRedirector);
        }

        @Override
        public void stop()
        {
          mHttpServiceManager.unregisterHandler(mDocsRedirector);
        }
      }
    );

    // Registers the zimlet SOAP service with the SOAP manager rather than the HTTP manager used by
    // the two switches above.
    mSoapServiceSwitch = new SimpleServiceSwitch(
      "soap",
      new Service()
      {
        @Override
        public void start()
          throws ServiceStartException
        {
          mSoapServiceManager.register(mZimletSoapService);
        }

        @Override
        public void stop()
        {
          mSoapServiceManager.unregister(mZimletSoapService);
        }
      }
    );
    // The token and cluster-status services implement Service themselves, so they are passed in as
    // they are, with no anonymous adapter.
    mTokenProviderServiceSwitch = new SimpleServiceSwitch(
      "token-provider",
      mTokenProviderService
    );
    mClusterStatusProviderServiceSwitch = new SimpleServiceSwitch(
      "cluster-status-provider",
      mClusterStatusProviderService
    );
    // The aggregate is built from the same switch objects held in the fields, so getSwitches lists
    // the aggregate and its five members as shared instances.
    mModuleServiceSwitch = new ModuleServiceSwitch(new ServiceSwitchAggregator(
      "module",
      mWopiServiceSwitch,
      mDocsRedirectorServiceSwitch,
      mSoapServiceSwitch,
      mTokenProviderServiceSwitch,
      mClusterStatusProviderServiceSwitch
    ));
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Returns six entries with the aggregate first; Arrays.asList gives a fixed-size list, so
    // callers cannot add switches to it or remove them.
    return Arrays.asList(
      mModuleServiceSwitch,
      mWopiServiceSwitch,
      mDocsRedirectorServiceSwitch,
      mSoapServiceSwitch,
      mTokenProviderServiceSwitch,
      mClusterStatusProviderServiceSwitch
    );
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleServiceSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    // Marks these switches as belonging to the docs module.
    return ModuleName.DOCS;
  }
}
