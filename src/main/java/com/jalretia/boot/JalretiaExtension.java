package com.jalretia.boot;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.JalretiaLicenseSynchronizer;
import com.jalretia.lib.ModuleAggregator;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.jgroups.ConfigChannel;
import com.jalretia.lib.license.Blacklist;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.whitelist.WhitelistChecker;
import com.jalretia.lib.papi.JalretiaSoapBackend;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.provisioning.SystemConfigAccessor;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogModuleWrapper;
import com.jalretia.modules.core.oplog.OperationLogWriter;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.tordara.jalretia.lib.log.writers.ZELogWriterStdout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.extension.ZalExtensionController;

/**
 * The extension's start, the class the host creates and starts: it builds the injector from the
 * project's bindings, starts the core services and then the modules, and on shutdown stops them in
 * the reverse order.
 */
public class JalretiaExtension
{
  /**
   * The Guice modules of the project's modules, one per module folder. Those not in the build are
   * left out.
   */
  static final String[] sModuleBindingsClassNames = {
    "com.jalretia.boot.CoreBindings",
    "com.jalretia.boot.ConfigBindings",
    "com.jalretia.boot.UpdateBindings",
    "com.jalretia.boot.BackupBindings",
    "com.jalretia.modules.mobile.MobileGuiceModule",
    "com.jalretia.boot.AdminBindings",
    "com.jalretia.boot.ChatBindings",
    "com.jalretia.boot.PowerstoreBindings",
    "com.jalretia.boot.DocsBindings",
    "com.jalretia.boot.DriveBindings",
    "com.jalretia.boot.HABindings",
    "com.jalretia.boot.AuthBindings",
    "com.jalretia.boot.SproxydBindings"
  };

  /**
   * The core services, in start order; cron operations and timers need the activity manager and
   * the scheduler, the ZxLink server and the SOAP backend come last.
   */
  static final List<Class<? extends Service>> sCoreServices = List.of(
    ActivityManager.class,
    CronSchedulerService.class,
    SystemConfigAccessor.class,
    ConfigChannel.class,
    Blacklist.class,
    LicenseManager.class,
    WhitelistChecker.class,
    JalretiaLicenseSynchronizer.class,
    HttpServerService.class,
    PublicAPIManager.class,
    JalretiaSoapBackend.class
  );

  static final String[] sStaticInjectorClassNames = {
    "com.jalretia.modules.ha.HAModule",
    "com.jalretia.modules.backup.BackupModule"
  };

  private final List<Service> mStartedServices;
  private ModuleAggregator mModuleAggregator;

  public JalretiaExtension()
  {
    mStartedServices = new ArrayList<>();
    mModuleAggregator = null;
  }

  public synchronized void startup(ZalExtensionController zalExtensionController)
  {
    registerLogWriters();
    ConfigAccessor.setServerMode(true);

    Injector injector = createInjector(zalExtensionController);
    setStaticInjectors(injector);

    for (Class<? extends Service> serviceClass : sCoreServices)
    {
      Service service = injector.getInstance(serviceClass);
      try
      {
        service.start();
        mStartedServices.add(service);
      }
      catch (Exception e)
      {
        ZELog.core.err("Unable to start " + serviceClass.getSimpleName() + ": " + ZEUtils.exceptionToString(e));
      }
    }

    mModuleAggregator = injector.getInstance(ModuleAggregator.class);
    mModuleAggregator.initServerMode();
    ZELog.core.info("Started");
  }

  public synchronized void shutdown()
  {
    if (mModuleAggregator != null)
    {
      try
      {
        mModuleAggregator.stop();
      }
      catch (RuntimeException e)
      {
        ZELog.core.warn("Unable to stop the modules: " + ZEUtils.exceptionToString(e));
      }
      mModuleAggregator = null;
    }
    List<Service> reverse = new ArrayList<>(mStartedServices);
    Collections.reverse(reverse);
    for (Service service : reverse)
    {
      try
      {
        service.stop();
      }
      catch (RuntimeException e)
      {
        ZELog.core.warn("Unable to stop " + service.getClass().getSimpleName() + ": " + ZEUtils.exceptionToString(e));
      }
    }
    mStartedServices.clear();
    ConfigAccessor.setServerMode(false);
    ZELog.core.info("Stopped");
  }

  public static Injector createInjector(ZalExtensionController zalExtensionController)
  {
    List<com.google.inject.Module> bindings = new ArrayList<>();
    bindings.add(new JalretiaBindings(zalExtensionController));
    for (Class<? extends com.google.inject.Module> bindingsClass :
      ModuleProvider.presentClasses(sModuleBindingsClassNames, com.google.inject.Module.class))
    {
      try
      {
        bindings.add(bindingsClass.getDeclaredConstructor().newInstance());
      }
      catch (ReflectiveOperationException e)
      {
        throw new RuntimeException("Unable to create " + bindingsClass.getName(), e);
      }
    }
    return Guice.createInjector(bindings);
  }

  /**
   * The modules that read the injector from a static field get it there; a module not in the build
   * is skipped.
   */
  static void setStaticInjectors(Injector injector)
  {
    for (Class<?> moduleClass : ModuleProvider.presentClasses(sStaticInjectorClassNames, Object.class))
    {
      try
      {
        moduleClass.getField("sInjector").set(null, injector);
      }
      catch (ReflectiveOperationException e)
      {
        throw new RuntimeException("Unable to set " + moduleClass.getName() + ".sInjector", e);
      }
    }
  }

  /**
   * Each area logs to the standard output and, for an operation with a log of its own, to that log
   * (op_*.log); the core area also writes the operations' starts and ends to the operation log.
   */
  private static void registerLogWriters()
  {
    ZELogWriterOperation operationWriter = new ZELogWriterOperation();
    ZELogModuleWrapper[] areas = {
      ZELog.core, ZELog.config, ZELog.mobile, ZELog.backup, ZELog.powerstore, ZELog.chat,
      ZELog.teamAudit, ZELog.admin, ZELog.docs, ZELog.drive, ZELog.audit, ZELog.auth, ZELog.ha,
      ZELog.sproxyd
    };
    for (ZELogModuleWrapper area : areas)
    {
      if (area.listLogWriter(false).isEmpty())
      {
        ZELogWriterStdout writer = new ZELogWriterStdout();
        writer.setLevel(SeverityLevel.INFORMATION);
        area.addLogWriter(writer);
        area.addLogWriter(operationWriter);
        if (area == ZELog.core)
        {
          area.addLogWriter(new OperationLogWriter());
        }
      }
    }
  }
}
