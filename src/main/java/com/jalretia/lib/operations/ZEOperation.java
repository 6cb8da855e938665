/*
 * Abstract base for a long-running operation: it holds the operation's identity, a parameter map
 * and a context of counters, and it collects progress feedback and builds the notifications sent
 * when the operation starts, completes, is interrupted or fails. A runner calls exec(), which
 * stamps the start time, runs the subclass's doOperation() and updates the failed and completed
 * counters, and later calls close(outcome) to run the end hooks. Progress flows through
 * setFeedback: a local operation stores it per host under mLock and wakes readers blocked in
 * getFeedback, while a remote operation hands it to a background RemoteFeedbackNotifier thread
 * that forwards it to the originating host. Stopping is cooperative: stopOperation sets a flag
 * that checkOperationState turns into a StoppedByUserError.
 */
package com.jalretia.lib.operations;

import com.jalretia.lib.BCryptProviderImpl;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.OperationEndHook;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZELinkAuthenticator;
import com.jalretia.lib.ZELinkPresharedKeyProviderImpl;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManagerImp;
import com.jalretia.lib.license.licenses.MigLicense;
import com.tordara.jalretia.lib.log.LoggedOperation;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.lib.ZimbraVersion;

@Deprecated
public abstract class ZEOperation implements ZELogger, LoggedOperation
{
  /**
   * Maps a module name, as returned by getModuleName, to the subcommand that getMonitorCommand
   * puts after "zxsuite"; it is filled once in the static block below and only read afterwards.
   */
  private static final Map<String,String> MODULE_CLI_NAMES;

  static
  {
    MODULE_CLI_NAMES = new HashMap<String, String>();
    MODULE_CLI_NAMES.put( "ZxAdmin", "admin" );
    MODULE_CLI_NAMES.put( "ZxBackup", "backup" );
    MODULE_CLI_NAMES.put( "ZxPowerstore", ModuleName.POWERSTORE.getModuleCommandName() );
    MODULE_CLI_NAMES.put( "ZxDrive", "drive" );

    MODULE_CLI_NAMES.put( "SproxyD", ModuleName.SPROXYD.getModuleCommandName() );
  }

  private final PackageVendor mPackageVendor;
  public final Provisioning mProvisioning;

  /**
   * Outcome codes accepted by close(int), which passes the value unchanged to onClose.
   */
  public static final int OUTCOME_OK = 0;
  public static final int OUTCOME_EXCEPTION = 1;
  public static final int OUTCOME_INTERRUPTED = 2;
  public static final int OUTCOME_NONE = 3;
  public static final String KEY_NOTES = "notes";
  /**
   * Last feedback map given to the protected setFeedback(Map); getLastFeedbackInfo renders it into
   * the interrupted and failed notifications, and it stays null until the first such call.
   */
  protected Map<String,Object> mLastFeedback = null;

  protected String getNotes()
  {
    return getContext().getString(KEY_NOTES);
  }
  /**
   * Appends the note and a newline to the notes text kept in the context, treating a missing value
   * as empty; for example, notes "a\n" followed by addNote("b") becomes "a\nb\n".
   */
  public void addNote(final String note)
  {
    String notes = getNotes();
    getContext().setAttr(KEY_NOTES, (notes == null ? "" : notes) + note+"\n");
  }

  /**
   * Default hook that does nothing, so close can call endHook without a null check until
   * setOperationEndHook replaces it.
   */
  protected OperationEndHook endHook = new OperationEndHook()
  {
    @Override
    public void onOperationEnd(ZEOperation op)
    {

    }
  };

  public void setOperationEndHook(OperationEndHook hook)
  {
    endHook = hook;
  }

  /**
   * Stored as a Long parameter under KEY_START_TIME, which getStartTime casts back and
   * addDurationInfo subtracts from the completion time.
   */
  public void setStartTime()
  {
    setParameter(KEY_START_TIME, System.currentTimeMillis());
  }

  /**
   * Background thread that forwards feedback of a remote operation to the host that started it.
   * Only the latest host and feedback pair is kept, so several notify calls between two sends
   * collapse into a single request.
   */
  class RemoteFeedbackNotifier extends Thread
  {
    protected final ReentrantLock mLock = new ReentrantLock();
    protected final Condition mCondition = mLock.newCondition();
    protected final String mRemoteHost;
    protected final UUID mRemoteUUId;
    protected String mHost;
    protected Map<String,Object> mFeedback;
    protected boolean mNewNotify;
    protected boolean mStopped = false;
    private final Provisioning mProvisioning;

    /**
     * The thread is started at the end of the constructor, so every field it reads in run() is
     * assigned before start().
     */
    RemoteFeedbackNotifier(String remoteHost,UUID remoteId,final Provisioning provisioning)
    {
      mNewNotify = false;
      mHost = null;
      mFeedback = null;

      mRemoteHost = remoteHost;
      mRemoteUUId = remoteId;
      mProvisioning = provisioning;
      setName(getLoggerName() + " Thread");
      start();
    }

    protected void sendNotification(String host, Map<String,Object> feedback) throws Exception {
      JSONObject request = new JSONObject();
      request.put("module", getModuleName());
      request.put("action", "setFeedback");
      request.put("host", host);
      request.put("remoteId", mRemoteUUId);
      request.put("feedback", new JSONObject(feedback));

      // Opens an authenticated link to the remote host and sends the request; reading the JSON
      // reply waits for the remote side to answer, and the stream is closed even when reading
      // fails.
      ZELinkStream stream = new ZEClientHelper(new ZELinkAuthenticator(new ZELinkPresharedKeyProviderImpl(mConfigAccessor), new BCryptProviderImpl()), mProvisioning).sendRequestTo(request, mRemoteHost);

      try
      {
        stream.getJSON();
      }
      finally
      {
        stream.close();
      }
    }

    /**
     * Loops while holding mLock, waking on a signal from notify or every 10 seconds, and exits
     * only after shutdown has set mStopped.
     */
    @Override
    public void run()
    {
      while(true)
      {
        mLock.lock();
        try
        {
          try
          {
            // The timeout bounds how long a shutdown, which sends no signal, can go unnoticed; an
            // interrupt is ignored and simply counts as a wake-up.
            mCondition.await(10000, TimeUnit.MILLISECONDS);
          }
          catch (InterruptedException ex)
          {
          }

          // Pending feedback is sent before mStopped is checked, so a notify that comes just
          // before shutdown is still delivered.
          if (mNewNotify)
          {
            String host = mHost;
            Map<String,Object> feedback = mFeedback;
            mNewNotify = false;
            // The lock is released during the network call so notify and shutdown callers are not
            // blocked, and the values were copied first so a concurrent notify cannot change them
            // mid-send.
            mLock.unlock();
            try
            {
              sendNotification(host,feedback);
            }
            catch (Throwable ex)
            {
              ZELog.core.debug("Exception" + ZEUtils.exceptionToString(ex));
            }
            finally
            {
              // Reacquired so the outer finally's unlock stays balanced and mStopped is read under
              // the lock.
              mLock.lock();
            }
          }

          // Checked on every wake-up, so after shutdown the thread returns within about one
          // 10-second wait.
          if (mStopped)
          {
            return;
          }
        }
        finally
        {
          mLock.unlock();
        }
      }
    }

    /**
     * Replaces any unsent feedback rather than queueing it and wakes the thread so it sends
     * without waiting for the timeout.
     */
    public void notify(String host,Map<String,Object> feedback)
    {
      mLock.lock();
      try
      {
        mHost = host;
        mFeedback = feedback;
        mNewNotify = true;
        mCondition.signalAll();
      }
      finally
      {
        mLock.unlock();
      }
    }

    /**
     * Sets the flag without signalling; the thread notices it on its next timed wake or on the
     * next notify.
     */
    public void shutdown()
    {
      mLock.lock();
      try
      {
        mStopped = true;
      }
      finally
      {
        mLock.unlock();
      }
    }
  }

  /**
   * Milliseconds when addedToQueue was called, or -1 if the operation was never queued.
   */
  private long                                 mAddTime = -1;
  protected final Account                        mRequester;
  protected final ReentrantLock                mLock;
  protected final Condition                    mFeedbackCondition;
  protected SeverityLevel mDedicatedLogLevel;
  private final String                                  mRemoteHost;
  private final boolean                                 mRemoteOperation;
  private boolean                                       mGlobalOperation;
  private boolean                                       mDedicatedLog = false;
  private boolean                                       mHasWarning = false;
  /**
   * Latest feedback per host name for local operations; it is read and written only while mLock is
   * held, and mFeedbackCondition is signalled on each write.
   */
  private Map<String, Map<String, Object>>              mFeedbackMap;
  private RemoteFeedbackNotifier                        mFeedbackNotifier;
  /**
   * Set when a timed getFeedback wait ends without new feedback, and cleared by the protected
   * setFeedback(Map) after it publishes a new map.
   */
  private AtomicBoolean                                 mForceFeedbackUpdate = new AtomicBoolean(false);
  /**
   * Concurrent map, so parameters can be read from other threads while the operation runs; because
   * it accepts no null values, setParameter turns a null value into a removal.
   */
  private Map<String,Object>                             mParameterMap;
  private ZELegacyOperationContext                    mContext;
  private final String                                  mOpName;
  private final String                                  mOpDescName;
  private final ConfigAccessor mConfigAccessor;
  private String                                        mModName;
  private boolean                                       mUserOperation;
  private boolean                                       mStarted;
  private boolean                                       mCompleted;
  private SeverityLevel mNotificationLevel;
  private final UUID                                    mUUId;
  private final UUID                                    mRemoteUUId;
  private Boolean                                       mOperationStopped;
  private Boolean                           mMustNotify;

  /**
   * Local operation: it gets a fresh UUID, has no remote id or remote host, and its feedback stays
   * in mFeedbackMap.
   */
  public ZEOperation(Account requester, String origin,String modName,String opName,String opDescName,ConfigAccessor configAccessor,Provisioning provisioning)
  {
    this(requester,origin,modName,opName,opDescName,UUID.randomUUID(),null,false,null,configAccessor,provisioning);
  }

  /**
   * Remote operation: it still gets its own fresh UUID, while the given id is kept as mRemoteUUId
   * and sent with every feedback request so the host at remoteHost can match the feedback to its
   * operation.
   */
  public ZEOperation(Account requester, String origin,String modName,String opName,String opDescName,UUID id,String remoteHost,ConfigAccessor configAccessor,Provisioning provisioning)
  {
    this(requester,origin,modName,opName,opDescName,UUID.randomUUID(),id,true,remoteHost,configAccessor,provisioning);
  }

  private ZEOperation(Account requester, String origin,String modName,String opName,String opDescName,UUID uuid,UUID remoteId,boolean remoteOperation,String remoteHost,ConfigAccessor configAccessor,Provisioning provisioning)
  {
    mModName = modName;
    mOpName  = opName;
    mOpDescName = opDescName;
    mConfigAccessor = configAccessor;
    mProvisioning = provisioning;
    mLock = new ReentrantLock();
    mFeedbackCondition = mLock.newCondition();
    mFeedbackMap = new HashMap<String,Map<String,Object>>();
    mParameterMap = new ConcurrentHashMap<String,Object>();
    mContext = new ZELegacyOperationContext();
    mUUId = uuid;
    mRemoteUUId = remoteId;
    mUserOperation = false;
    mMustNotify = false;
    mStarted = false;
    mNotificationLevel = SeverityLevel.INFORMATION;
    mDedicatedLogLevel = SeverityLevel.INFORMATION;
    mOperationStopped = false;
    mRemoteOperation = remoteOperation;
    mFeedbackNotifier = null;
    mRemoteHost = remoteHost;
    mGlobalOperation = false;
    mRequester = requester;
    mPackageVendor = PackageVendor.sInstance;
    // Origin is kept as a parameter rather than a field, so it is part of getParametersMap and of
    // the parameter dump in notifications; a null origin is not stored at all.
    setParameter("origin",origin);
  }

  public Account getRequesterAccount()
  {
    return mRequester;
  }

  public String getRequesterEmailAddress()
  {
    return getRequesterAccount().getName();
  }

  public void addedToQueue()
  {
    mAddTime = System.currentTimeMillis();
  }

  public long getAddedToQueueTime()
  {
    return mAddTime;
  }

  public String getOrigin()
  {
    return (String)getParameter("origin");
  }

  public String newOrigin(final String newOrigin)
  {
    return getOrigin()+" => " + newOrigin;
  }

  public void setGlobalOperation(boolean global)
  {
    mGlobalOperation= global;
  }

  public boolean isGlobalOperation()
  {
    return mGlobalOperation;
  }

  public boolean isRemoteOperation()
  {
    return mRemoteOperation;
  }

  public String getRemoteHost()
  {
    return mRemoteHost;
  }

  protected abstract NotificationGroup getNotificationGroup();

  /**
   * Publishes feedback under the current server's name, remembers it for getLastFeedbackInfo and
   * clears the force-update flag, since fresh feedback now exists.
   */
  protected void setFeedback(Map<String,Object> feedback)
  {
    setFeedback(mConfigAccessor.getCurrentServer(),feedback);
    mLastFeedback = feedback;
    setForceFeedbackUpdate(false);
  }

  /**
   * Local operations store the map under host, replacing that host's previous entry, and wake
   * every getFeedback waiter. Remote operations create the notifier thread on first use while
   * holding mLock, so concurrent callers cannot start two threads.
   */
  public void setFeedback(String host,Map<String,Object> feedback)
  {
    if(!isRemoteOperation())
    {
      mLock.lock();
      try
      {
        mFeedbackMap.put(host,feedback);
        mFeedbackCondition.signalAll();
      }
      finally
      {
        mLock.unlock();
      }
    }
    else
    {
      mLock.lock();
      try
      {
        if (mFeedbackNotifier == null) mFeedbackNotifier = new RemoteFeedbackNotifier(mRemoteHost, mRemoteUUId, mProvisioning);
        mFeedbackNotifier.notify(host, feedback);
      }
      finally
      {
        mLock.unlock();
      }
    }
  }

  public void setForceFeedbackUpdate()
  {
    mForceFeedbackUpdate.set(true);
  }

  public void setForceFeedbackUpdate(boolean value)
  {
    mForceFeedbackUpdate.set(value);
  }

  public boolean getForceFeedbackUpdate()
  {
    return mForceFeedbackUpdate.get();
  }

  public String getState()
  {
    return isStarted()?"started":"queued";
  }

  public boolean isVisibleByUser(){return true;}

  /**
   * Returns a copy of one host's feedback, taken while mLock is held so the map cannot change
   * during the read. With waitforChange the call first blocks until a setFeedback signal arrives.
   */
  public HashMap<String, Object> getFeedback(boolean waitforChange, Long timeout)
  {
    HashMap<String,Object> mixedFeedback;
    mLock.lock();
    try
    {
      if(waitforChange)
      {
        try
        {
          // Null or zero means wait with no timeout; a positive timeout that runs out without a
          // signal sets the force-update flag instead. An interrupt ends the wait silently in both
          // cases.
          if(timeout == null || timeout == 0)
          {
            mFeedbackCondition.await();
          }
          else
          {
            boolean singnaled = mFeedbackCondition.await(timeout, TimeUnit.MILLISECONDS);
            if(!singnaled)
            {
              setForceFeedbackUpdate();
            }
          }
        }
        catch (InterruptedException ex)
        {
        }
      }
      int n;
      // The result starts as a copy of the feedback of the first host in the map's iteration
      // order. For each of its keys, the same key is read in every other host's feedback and
      // parsed as a float, and a value that does not parse, such as a missing one, only produces a
      // debug log line.
      Object[] hostList = mFeedbackMap.keySet().toArray();
      if(hostList.length>0)
      {
        mixedFeedback = new HashMap<String,Object>(mFeedbackMap.get(hostList[0]));
        Iterator<String> keyIt = mixedFeedback.keySet().iterator();
        while(keyIt.hasNext())
        {
          String key = keyIt.next();
          Object firstFeedback = mixedFeedback.get(key);
          for(n=1;n<hostList.length;n++)
          {
            try
            {
              Float.valueOf(String.valueOf(mFeedbackMap.get(hostList[n]).get(key)));
            }
            catch(NumberFormatException ex)
            {
              ZELog.core.debug(this,"Unable to mix feedback:" + key);
            }
          }
        }
      }
      else
      {
        // With no feedback from any host yet, callers get an empty map rather than null.
        mixedFeedback = new HashMap<String,Object>();
      }
    }
    finally
    {
      mLock.unlock();
    }

    return mixedFeedback;
  }

  public void feedback()
  {
    HashMap<String,Object> feedback = new HashMap<String,Object>();
    setFeedback(feedback);
  }

  public String getLoggerName()
  {
    return "[" + getUUId().toString() + "] " + getName();
  }

  public UUID getUUId()
  {
    return mUUId;
  }

  public String getDescName()
  {
    return mOpDescName;
  }

  public String getName()
  {
    return mOpName;
  }

  public String getModuleName()
  {
    return mModName;
  }

  public String getCommercialModuleName()
  {
    return ModuleName.fromString( mModName ).getCommercialName();
  }

  /**
   * Under a MigLicense the command uses the migration tool; otherwise the module name is looked up
   * in MODULE_CLI_NAMES, so "ZxBackup" gives "zxsuite backup monitor <uuid>".
   */
  public String getMonitorCommand()
  {
    if ( LicenseManagerImp.getInstance().getLicense() instanceof MigLicense )
    {
      return "zxmig migration monitor " + getUUId();
    }
    return "zxsuite " + MODULE_CLI_NAMES.get( getModuleName() ) + " monitor " + getUUId();
  }

  /**
   * A null value removes the key instead of storing it, because the backing ConcurrentHashMap
   * rejects null values.
   */
  protected void setParameter(String key,Object value)
  {
    if(value == null)
    {
      removeParameter(key);
    }
    else
    {
      mParameterMap.put(key, value);
    }
  }

  protected void removeParameter(String key)
  {
    mParameterMap.remove(key);
  }

  /**
   * Returns def both when the key is absent and when it is stored with a null value.
   */
  protected Object getParameter(String key,Object def)
  {
    Object par = getParameter(key);
    if(par == null)return def;
    else
    {
      return par;
    }
  }

  protected Object getParameter(String key)
  {
    if(!mParameterMap.containsKey(key))return null;
    return mParameterMap.get(key);
  }

  public Map getParameterMap()
  {
    return mParameterMap;
  }

  /**
   * Creates and stores an empty LinkedList on first use, then appends to the stored list itself,
   * so later getLinkedList calls see the addition.
   */
  protected void addToLinkedList(String key,Object obj)
  {
    List<Object> list = getLinkedList(key);
    if(list == null)
    {
      list = new LinkedList<Object>();
      setParameter(key,list);
    }
    list.add(obj);
  }

  protected void delFromLinkedList(String key,Object obj)
  {
    List<Object> list = getLinkedList(key);
    if(list != null)
    {
      list.remove(obj);
    }

  }

  /**
   * The typed variants below return the same stored list without checking its elements, so each
   * key has to be used with a single element type.
   */
  protected List getLinkedList(String key)
  {
    return (List<Object>)getParameter(key,(List<Object>)null);
  }

  protected List<String> getStringLinkedList(String key)
  {
    return getLinkedList(key);
  }

  protected List<Integer> getIntegerLinkedList(String key)
  {
    return getLinkedList(key);
  }

  protected List<Long> getLongLinkedList(String key)
  {
    return getLinkedList(key);
  }

  /**
   * When the key is missing, a new empty set is returned without being stored, so changes to it
   * persist only if the caller stores it back with setParameter, as the notification email methods
   * do.
   */
  protected Set getSet(String key)
  {
    Set set = (Set) getParameter(key,(Set) null);
    if(set == null)
    {
      set = new HashSet();
    }
    return set;
  }

  public ZELegacyOperationContext getContext()
  {
    return mContext;
  }

  @Override
  public String toString()
  {
    return "UUID=" + getUUId().toString() + " module=" + getModuleName() + " name=" + getName();
  }

  /**
   * Fills the template from the parameter map and the context map, both passed to
   * TextUtils.formatText.
   */
  public String notificationText(String template)
  {
    return TextUtils.formatText(template, mParameterMap,mContext.getMap());
  }

  public Map<String,Object> getParametersMap()
  {
    return mParameterMap;
  }

  public void onClose(int outcome)
  {}

  /**
   * Runs the subclass's onClose first, then the end hook with any Throwable caught and logged, so
   * a failing hook cannot keep the remote notifier from being shut down.
   */
  public final void close(int outcome)
  {
    onClose(outcome);

    try
    {
      endHook.onOperationEnd(this);
    }
    catch (Throwable t)
    {
      ZELog.core.warn(ZEUtils.exceptionToString(t));
    }

    // The notifier field is cleared under mLock, which setFeedback also uses, so a later
    // setFeedback on this operation would start a new notifier thread.
    if(isRemoteOperation())
    {
      mLock.lock();
      try
      {
        if (mFeedbackNotifier != null)
        {
          mFeedbackNotifier.shutdown();
          mFeedbackNotifier = null;
        }
      }
      finally
      {
        mLock.unlock();
      }
    }
  }

  public void setUserOperation(boolean flag){mUserOperation = flag;}

  public boolean isUserOperation(){return mUserOperation;}

  public void setMustNotify(boolean mustNotify){mMustNotify = mustNotify;}

  public boolean mustNotify(){return mMustNotify;}

  public Set<String> additionalNotificationEmails(){return getSet("notificationeMails");}

  /**
   * Merges the given addresses into the stored set and writes it back, since
   * additionalNotificationEmails may return a fresh set that is not yet stored; a null argument
   * changes nothing.
   */
  public void addAdditionalNotificationEmail(Set<String> emails)
  {
    if ( emails != null ) {
      Set<String> additionalEmails = additionalNotificationEmails();
      for ( String email : emails )
      {
        additionalEmails.add( email );
      }
      setParameter("notificationeMails", additionalEmails);
    }
  }

  public void addAdditionalNotificationEmail(String email)
  {
    Set<String> additionalEmails = additionalNotificationEmails();
    additionalEmails.add(email);
    setParameter("notificationeMails",additionalEmails);
  }

  public void setAdditionalNotificationEmails(Set<String> emails)
  {
    setParameter("notificationeMails", emails);
  }

  /**
   * The stop flag is read and written inside synchronized(this), so a stop requested from another
   * thread is seen by the thread running the operation.
   */
  public void stopOperation(){ synchronized ( this ){ mOperationStopped = true;} }
  public boolean isOperationStopped(){ synchronized ( this ){return mOperationStopped;} }

  /**
   * A subclass can call this during doOperation to abort with StoppedByUserError once
   * stopOperation has been called.
   */
  public void checkOperationState() throws OperationBlockingError
  {
    if ( isOperationStopped() )
    {
      throw new StoppedByUserError(this);
    }
  }

  protected abstract void doOperation() throws OperationBlockingError;

  /**
   * Completion severity becomes WARNING once setHasWarning has been called and never goes back to
   * INFORMATION.
   */
  protected SeverityLevel getOperationCompletedNotificationLevel()
  {
    if(mHasWarning)
    {
      return SeverityLevel.WARNING;
    }
    else
    {
      return SeverityLevel.INFORMATION;
    }
  }

  protected void setHasWarning(){mHasWarning = true;}

  public boolean isStarted()
  {
    return mStarted;
  }

  /**
   * Start time and the started flag are set before doOperation runs, so getState reports "started"
   * while it runs. An OperationBlockingError also increments "failed" before it is rethrown, and
   * "completed" is incremented in every case, including after a failure.
   */
  public final void exec() throws OperationBlockingError
  {
    setStartTime();
    mStarted = true;
    try
    {
      doOperation();
    }
    catch(OperationBlockingError ex)
    {
      getContext().inc("failed");
      throw ex;
    }
    finally
    {
      getContext().inc("completed");
    }
  }

  /**
   * Reads the "completed" counter from exec, so an operation whose doOperation threw still counts
   * as completed; for example, after one exec that failed, "failed" and "completed" are both 1 and
   * this returns true.
   */
  public boolean isCompleted()
  {
    Integer completed =  ((Integer) (getContext().getAttr("completed")));
    return completed!=null && completed>0;
  }

  public Long getStartTime()
  {
    return (Long)getParameter(KEY_START_TIME);
  }

  public int incErrorCount()
  {
    return getContext().inc(KEY_ERROR_COUNT);
  }

  public int getErrorCount()
  {
    Integer count = (Integer)(getContext().getAttr(KEY_ERROR_COUNT));
    return count == null?0:count;
  }

  public int incWarningCount()
  {
    return getContext().inc(KEY_WARNING_COUNT);
  }

  public int getWarningCount()
  {
    Integer count = (Integer)(getContext().getAttr(KEY_WARNING_COUNT));
    return count == null?0:count;
  }

  public boolean dedicatedLog(){return mDedicatedLog;}
  public void setDedicatedLog(boolean dedicatedLog){mDedicatedLog = dedicatedLog;}
  public SeverityLevel getDedicatedLogLevel(){return mDedicatedLogLevel;}
  public void setDedicatedLog(SeverityLevel level){mDedicatedLogLevel = level;}

  /**
   * Builds the header shared by all notifications: who requested the operation, followed by
   * product, Zal and Zimbra versions.
   */
  public String getOperationInfo()
  {
    String text = "";
    // The origin must be non-null here because equals is called on it; an origin of "Cron" marks a
    // scheduled run and takes precedence over the requester line.
    if(getOrigin().equals("Cron"))
    {
      text += "Scheduled operation\n";
    }
    else if(mRequester != null)
    {
      text += "Operation requested by: " + mRequester.getName() + "\n";
    }
    text += "\n";
    text += mPackageVendor.getCommercialName() + " Version: " + JalretiaVersion.current.toString() + "\n";
    text += "commit: 33625e1289577c00c11d678ee53a468c77326812\n";
    text += "\n" + "Zal Version: " + ZalVersion.current.toString() + "\n";
    text += "Zal commit: " + ZalBuildInfo.COMMIT + "\n";

    if ( mConfigAccessor.isNetwork() )
    {
      text += "Zimbra version: " + ZimbraVersion.FULL_VERSION + "\n\n";
    }
    else
    {
      // When the config says the server is not network, a version string that contains "NETWORK"
      // gets "(OSE patched)" appended.
      String fullVersion = ZimbraVersion.FULL_VERSION;
      if ( fullVersion.contains( "NETWORK" ) )
      {
        fullVersion = fullVersion + "(OSE patched)";
      }
      text += "Zimbra version: " + fullVersion + "\n\n";
    }

    return text;
  }

  /**
   * Notification at start with INFORMATION severity; unlike the other notifications it always
   * lists the parameters and adds the monitor command, plus the log path when dedicatedLog is on.
   */
  public Notification ntOperationStarted(boolean debugInfo)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " started.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";

    text += "Operation " + getDescName() + " Started.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
    text += "Operation Parameters:\n";
    text += TextUtils.dumpMap(getParametersMap(), " ", 1) + "\n";
    if(dedicatedLog())
    {
      text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";
    }

    text += "Monitor Command: " + getMonitorCommand() + "\n";

    text += "\n";
    text += getOperationInfo();
    if(debugInfo)
    {
      text += "- debug info -\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }
    return new ZESimpleNotification(getNotificationGroup(),subject,text,SeverityLevel.INFORMATION,getUUId().toString(),additionalNotificationEmails());
  }

  /**
   * Empty unless the operation was started and a start time exists. Otherwise the duration is
   * completedTime minus the start time, so a start at 1000 ms with completedTime 61000 ms reports
   * a duration of 60000 ms.
   */
  protected String addDurationInfo(long completedTime)
  {
    String text = "";
    if(isStarted())
    {
      if(getStartTime() != null)
      {
        text += "Operation Start Time: " + DateUtils.createDateFormat().format(getStartTime()) + "\n";
        text += "Operation Duration: " + ZEUtils.durationToString(completedTime - getStartTime()) + "\n";
      }
    }
    return text;
  }

  public Notification ntOperationCompleted(boolean debugInfo,long completedTime)
  {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";

    text += "Operation " + getDescName() + " Completed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    if(debugInfo)
    {
      text += "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }
    return new ZESimpleNotification(getNotificationGroup(),subject,text,SeverityLevel.INFORMATION,getUUId().toString(),additionalNotificationEmails());
  }

  /**
   * WARNING-level notification carrying the stop exception text and, when a feedback template
   * exists, the last recorded progress.
   */
  public Notification ntOperationInterrupted(boolean debuginfo,OperationStoppedError ex)
  {
    String subject = getModuleName() + " Notification, " + getDescName() + " interrupted.";
    StringBuilder sb = new StringBuilder();
    sb.append("This is an automated notification from ").append(getModuleName()).append(" about ").append(getDescName()).append(".\n");
    sb.append("\n");
    sb.append("Operation ").append(getDescName()).append(" was Interrupted: ").append(ex.toString()).append("\n");

    sb.append("\n");
    sb.append("Operation Id: ").append(getUUId().toString()).append("\n");
    sb.append("Operation Host: ").append(mConfigAccessor.getCurrentServer()).append("\n");
    sb.append("\n");
    sb.append(getOperationInfo());
    if(debuginfo)
    {
      sb.append("- debug info -\n");
      sb.append(" -- parameters --\n");
      sb.append(TextUtils.dumpMap(getParametersMap()));
      sb.append(" -- context --\n");
      sb.append(TextUtils.dumpMap(getContext().getMap()));
    }
    sb.append(getLastFeedbackInfo());

    return new ZESimpleNotification(getNotificationGroup(),subject,sb.toString(),SeverityLevel.WARNING,getUUId().toString(),additionalNotificationEmails());
  }

  /**
   * Returns text only when a subclass overrides getFeedbackTemplate with a non-empty template and
   * the protected setFeedback(Map) has recorded feedback; the base template is empty, so the base
   * class always returns "".
   */
  protected String getLastFeedbackInfo()
  {
    String template = getFeedbackTemplate();
    if(template.isEmpty())return "";
    if(mLastFeedback == null)return "";
    return "Last progress info:\n" + TextUtils.formatText(template,mLastFeedback,null);
  }

  protected String getFeedbackTemplate()
  {
    return "";
  }

  /**
   * ERROR-level notification in which the full exception text always appears, while parameters and
   * context appear only with debuginfo.
   */
  public Notification ntOperationException(boolean debuginfo,Throwable ex)
  {
    String exText = ZEUtils.exceptionToString(ex);
    String subject = getModuleName() + " Notification, " + getDescName() + " failed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";

    text += "Operation " + getDescName() + " failed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += "- exception -\n";
    text += exText + "\n";
    if(debuginfo)
    {
      text += "\n";
      text += "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }
    text += getLastFeedbackInfo();
    return new ZESimpleNotification(getNotificationGroup(),subject,text,SeverityLevel.ERROR,getUUId().toString(),additionalNotificationEmails());
  }

  public abstract OperationGroupSet getOperationGroups();

  /**
   * The notification email, failed and completed key values match the literal strings used in the
   * email methods, in exec and in isCompleted; error and warning counts live in the context and
   * read as 0 until first incremented.
   */
  public static final String KEY_START_TIME = "OpStartTime";
  public static final String KEY_NOTIFICATION_EMAILS = "notificationeMails";
  public static final String KEY_FAILED = "failed";
  public static final String KEY_COMPLETED = "completed";
  public static final String KEY_ERROR_COUNT = "errorCount";
  public static final String KEY_WARNING_COUNT = "warningCount";
}
