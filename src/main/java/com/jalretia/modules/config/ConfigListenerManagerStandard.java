/*
 * Registration fills two concurrent maps per listener, one of attribute names and one of attribute
 * instances. On each store change ClusterServiceAccessor calls beforeChange with the scope and
 * key. It picks the listeners the key concerns, reads their old values at once and returns a task
 * that, when run, reads the new values and calls each listener. A null return means no listener is
 * to be told. Pausing only stops beforeChange from building tasks.
 */
package com.jalretia.modules.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigHierarchyProvider;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ObjectId;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hears every change of the "jalretia" store and tells the listeners registered on the changed
 * attribute or on an instance that reads it. The values told are read before and after the change.
 */
@Singleton
public class ConfigListenerManagerStandard implements ConfigListenerManager
{
  private final ConfigObjectAccessor                         mConfigObjectAccessor;
  private final ConfigHierarchyProvider                      mConfigHierarchyProvider;
  private final AttributeList                                mAttributeList;
  /**
   * Names are kept rather than Attribute objects, so a changed key matches by attribute name.
   */
  private final Map<ConfigListener, Set<String>>             mAttributeListeners = new ConcurrentHashMap<>();
  private final Map<ConfigListener, Set<AttributeInstanceId>> mInstanceListeners = new ConcurrentHashMap<>();
  /**
   * Volatile so that a pause set on one thread is seen by the thread running beforeChange; a task
   * already returned still makes its calls.
   */
  private volatile boolean                                   mPaused = false;

  @Inject
  public ConfigListenerManagerStandard(
    ClusterServiceAccessor clusterServiceAccessor,
    ConfigObjectAccessor configObjectAccessor,
    ConfigHierarchyProvider configHierarchyProvider,
    AttributeList attributeList
  )
  {
    mConfigObjectAccessor = configObjectAccessor;
    mConfigHierarchyProvider = configHierarchyProvider;
    mAttributeList = attributeList;
    clusterServiceAccessor.addChangeListener(this::beforeChange);
  }

  @Override
  public void registerOnAttribute(ConfigListener listener, Collection<? extends Attribute> attributes)
  {
    // Repeated registrations of one listener add to the same set, and a name given twice is kept
    // once.
    Set<String> names = mAttributeListeners.computeIfAbsent(listener, l -> ConcurrentHashMap.newKeySet());
    for (Attribute attribute : attributes)
    {
      names.add(attribute.name());
    }
  }

  @Override
  public void registerOnAttributeInstanceId(ConfigListener listener, Collection<AttributeInstanceId> attributeInstanceIds)
  {
    mInstanceListeners.computeIfAbsent(listener, l -> ConcurrentHashMap.newKeySet()).addAll(attributeInstanceIds);
  }

  @Override
  public void unregister(ConfigListener listener)
  {
    // Drops both kinds of registration at once; an unknown listener changes nothing.
    mAttributeListeners.remove(listener);
    mInstanceListeners.remove(listener);
  }

  @Override
  public void pauseNotifications()
  {
    mPaused = true;
  }

  @Override
  public void resumeNotifications()
  {
    mPaused = false;
  }

  /**
   * One listener call to make after the change, with the instance to read then and the value read
   * before it.
   */
  private static class Target
  {
    private final ConfigListener      mListener;
    private final AttributeInstanceId mInstance;
    private final boolean             mOnAttribute;
    private final Object              mOldValue;

    private Target(ConfigListener listener, AttributeInstanceId instance, boolean onAttribute, Object oldValue)
    {
      mListener = listener;
      mInstance = instance;
      mOnAttribute = onAttribute;
      mOldValue = oldValue;
    }
  }

  private Runnable beforeChange(String scope, String key)
  {
    // Other scopes, keys that are not attribute instance ids, and changes made while paused give
    // no task.
    if (mPaused || !ClusterServiceAccessor.CONFIG_SCOPE.equals(scope)
        || !AttributeInstanceId.isAttributeInstanceId(mAttributeList, key))
    {
      return null;
    }
    final AttributeInstanceId changed;
    try
    {
      // A key that passes the check but fails to parse is treated as not a setting.
      changed = AttributeInstanceId.fromString(mAttributeList, key);
    }
    catch (Exception e)
    {
      return null;
    }

    final List<Target> targets = new ArrayList<>();
    for (Map.Entry<ConfigListener, Set<String>> entry : mAttributeListeners.entrySet())
    {
      if (entry.getValue().contains(changed.getAttribute().name()))
      {
        // An attribute listener's old value is read at the changed instance itself.
        targets.add(new Target(entry.getKey(), changed, true, read(changed)));
      }
    }
    for (Map.Entry<ConfigListener, Set<AttributeInstanceId>> entry : mInstanceListeners.entrySet())
    {
      // Iterates over a snapshot, so registrations made meanwhile do not alter this pass.
      for (AttributeInstanceId registered : new HashSet<>(entry.getValue()))
      {
        if (inherits(registered, changed))
        {
          // An instance listener's values are read at its registered instance, so they include
          // what that object inherits; one listener may get several targets.
          targets.add(new Target(entry.getKey(), registered, false, read(registered)));
        }
      }
    }
    if (targets.isEmpty())
    {
      return null;
    }

    // Targets run in order; a failing listener is logged and the rest are still told.
    return () -> {
      for (Target target : targets)
      {
        Object newValue = read(target.mInstance);
        try
        {
          if (target.mOnAttribute)
          {
            target.mListener.update(target.mInstance, newValue, target.mOldValue);
          }
          else
          {
            target.mListener.update(target.mInstance.getAttribute(), newValue, target.mOldValue);
          }
        }
        catch (Exception e)
        {
          ZELog.config.warn("Config listener failed on " + key + ": " + ZEUtils.exceptionToString(e));
        }
      }
    };
  }

  /**
   * An instance whose ancestors cannot be resolved (an account gone, say) inherits nothing.
   */
  private boolean inherits(AttributeInstanceId registered, AttributeInstanceId changed)
  {
    try
    {
      // Any failure of the hierarchy provider counts as no inheritance, so that listener is
      // skipped rather than the whole change failing.
      return mConfigHierarchyProvider.isInherited(registered, changed);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * The value the instance's object reads, inherited or default included; null when it cannot be
   * read.
   */
  private Object read(AttributeInstanceId instance)
  {
    ObjectId objectId = instance.getObjectId();
    try
    {
      return instance.getAttribute().read(objectId, mConfigObjectAccessor);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
