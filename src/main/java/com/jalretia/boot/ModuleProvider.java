package com.jalretia.boot;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jalretia.lib.Module;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every module of the build, in start order (the order of ModuleName). A module whose class is not
 * in the build is left out; the others are created once, through the injector.
 */
@Singleton
public class ModuleProvider
{
  static final String[] sModuleClassNames = {
    "com.jalretia.modules.core.CoreModule",
    "com.jalretia.modules.config.ConfigModule",
    "com.jalretia.modules.update.UpdateModule",
    "com.jalretia.modules.backup.BackupModule",
    "com.jalretia.modules.mobile.MobileModule",
    "com.jalretia.modules.admin.AdminModule",
    "com.jalretia.modules.chat.ChatModule",
    "com.jalretia.modules.powerstore.PowerstoreModule",
    "com.jalretia.modules.docs.DocsModule",
    "com.jalretia.modules.drive.DriveModule",
    "com.jalretia.modules.ha.HAModule",
    "com.jalretia.modules.auth.AuthModule",
    "com.jalretia.modules.sproxyd.SproxydModule"
  };

  private final Injector mInjector;
  private List<Module> mModules;

  @Inject
  public ModuleProvider(Injector injector)
  {
    mInjector = injector;
    mModules = null;
  }

  public synchronized List<Module> getModules()
  {
    if (mModules == null)
    {
      List<Module> modules = new ArrayList<>();
      for (Class<? extends Module> moduleClass : presentClasses(sModuleClassNames, Module.class))
      {
        modules.add(mInjector.getInstance(moduleClass));
      }
      mModules = Collections.unmodifiableList(modules);
    }
    return mModules;
  }

  /**
   * The classes of the names that are in the build, in the given order.
   */
  static <T> List<Class<? extends T>> presentClasses(String[] classNames, Class<T> type)
  {
    List<Class<? extends T>> classes = new ArrayList<>();
    for (String className : classNames)
    {
      try
      {
        classes.add(Class.forName(className).asSubclass(type));
      }
      catch (ClassNotFoundException e)
      {
        ZELog.core.info("Not in this build: " + className);
      }
    }
    return classes;
  }
}
