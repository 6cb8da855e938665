/*
 * Keeps mActivities, the list of pending activities, mirrored in a JSON file. scheduleActivity
 * adds an activity and saves before handing it to the ActivityManager, and the wrapper built in
 * schedule removes and saves once the activity has run. start reloads the list and reschedules
 * every entry. The list's lock guards both the list and every file write, so each save writes a
 * complete list.
 */
package com.jalretia.modules.core.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.PersistentActivity;
import com.jalretia.lib.activities.PersistentActivityInitializer;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs activities at their scheduled time, also across restarts: each activity waiting is kept in
 * scheduled-activities.json in the config directory (system property jalretia.config.dir) until it
 * has run, and the ones kept are scheduled again on start.
 */
@Singleton
public class ScheduledActivityPersistency implements Service
{
  static final String sFILE_NAME = "scheduled-activities.json";

  private final ActivityManager               mActivityManager;
  private final PersistentActivityInitializer mInitializer;
  private final ObjectMapper                  mObjectMapper = new ObjectMapper();
  private final List<PersistentActivity>      mActivities = new ArrayList<>();
  private final File                          mFile;

  @Inject
  public ScheduledActivityPersistency(ActivityManager activityManager, PersistentActivityInitializer initializer)
  {
    mActivityManager = activityManager;
    mInitializer = initializer;
    // The file lives in the jalretia.config.dir directory, or in a fixed default directory when
    // the property is unset.
    mFile = new File(System.getProperty("jalretia.config.dir", "/opt/zimbra/conf/jalretia"), sFILE_NAME);
  }

  public void scheduleActivity(PersistentActivity activity, String name)
  {
    synchronized (mActivities)
    {
      mActivities.add(activity);
      // Saved before scheduling, so the activity survives a restart even if it has not yet run.
      save();
    }
    schedule(activity, name);
  }

  @Override
  public void start()
  {
    List<PersistentActivity> stored;
    synchronized (mActivities)
    {
      // No file means nothing was pending, and the in-memory list is left as it is.
      if (!mFile.isFile())
      {
        return;
      }
      try
      {
        stored = mObjectMapper.readValue(mFile, new TypeReference<List<PersistentActivity>>() {});
      }
      catch (IOException e)
      {
        ZELog.core.err("Unable to read the scheduled activities in " + mFile + ": " + e.getMessage());
        // An unreadable file leaves the list unchanged and schedules nothing; the file itself is
        // kept.
        return;
      }
      mActivities.clear();
      mActivities.addAll(stored);
    }
    for (PersistentActivity activity : stored)
    {
      // The names passed to scheduleActivity are not stored in the file, so reloaded activities
      // are named after their class.
      schedule(activity, activity.getClass().getSimpleName());
    }
  }

  @Override
  public void stop()
  {
  }

  private void schedule(PersistentActivity activity, String name)
  {
    // Every activity, new or reloaded, is initialized with the initializer before it is scheduled.
    activity.init(mInitializer);
    // Overdue activities run at once: a time 10000 ms in the past gives -10000, which is clamped
    // to 0.
    long delay = Math.max(0L, activity.getScheduledTime() - System.currentTimeMillis());
    mActivityManager.scheduleActivity(() -> {
      try
      {
        activity.run();
      }
      finally
      {
        // In finally, so an activity that throws is still dropped from the file and is not rerun
        // after a restart.
        synchronized (mActivities)
        {
          mActivities.remove(activity);
          save();
        }
      }
    }, delay, name);
  }

  private void save()
  {
    try
    {
      Files.createDirectories(mFile.getParentFile().toPath());
      File temporary = new File(mFile.getPath() + ".new");
      // Written to a .new file first and then moved over the real one, so a failed write leaves
      // the previous file intact.
      mObjectMapper.writerFor(new TypeReference<List<PersistentActivity>>() {}).writeValue(temporary, mActivities);
      Files.move(temporary.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      ZELog.core.err("Unable to keep the scheduled activities in " + mFile + ": " + e.getMessage());
    }
  }
}
