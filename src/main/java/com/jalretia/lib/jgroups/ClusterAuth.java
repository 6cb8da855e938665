/*
 * Mutual challenge-response authentication for a JGroups AUTH protocol, in which both nodes prove
 * they know the same LDAP password from ConfigAccessor using bcrypt. authenticate sends a
 * challenge carrying a fresh salt. The peer answers in handleUpEvent with the password hashed
 * under that salt, plus its clock time, and the reply is checked against the local password and
 * salt. If that passes, an AUTH_REQUEST makes the peer challenge back the same way and, if
 * satisfied, answer AUTH_SUCCESS. Blocking waits in authenticate are tied to messages arriving in
 * handleUpEvent through FutureResponse objects kept per peer address, and setConfigAccessor must
 * be called before any hashing or validation.
 */
package com.jalretia.lib.jgroups;

import com.jalretia.lib.BCryptProvider;
import com.jalretia.lib.BCryptProviderImpl;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.TimeOutOfSyncError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.Header;
import org.jgroups.Message;
import org.jgroups.auth.AuthToken;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.AUTH;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ClusterAuth extends AuthToken implements AUTH.UpHandler
{
  public static final byte VERSION = 1;

  /**
   * Largest allowed difference between the peer's timestamp in AUTH_RESPONSE and the local clock,
   * in the units returned by Clock.now(); a larger gap rejects the response.
   */
  public static final long TIME_TOLERANCE = 10000;

  static
  {
    // Registers the header class under its ID with JGroups, so headers arriving with ID 1666 can
    // be rebuilt through the no-arg constructor and readFrom.
    ClassConfigurator.add(AuthHeader.ID, AuthHeader.class);
  }

  private final Clock mClock;

  public ClusterAuth()
  {
    this(new ActualClock());
  }

  /**
   * The clock supplies the timestamps sent in responses and the reference time for the
   * TIME_TOLERANCE check.
   */
  public ClusterAuth(final Clock clock)
  {
    mBCryptProvider = new BCryptProviderImpl();
    mPendintRequests = new ConcurrentHashMap<Address, FutureResponse>();
    mSalts = new ConcurrentHashMap<Address, byte[]>();
    mClock = clock;
  }

  /**
   * Carries one handshake step, its payload (a salt, a hash or empty) and, for responses, the
   * sender's time.
   */
  public static class AuthHeader extends Header
  {
    public static final short ID = 1666;

    enum Step
    {
      AUTH_CHALLENGE,
      AUTH_RESPONSE,
      AUTH_REQUEST,
      AUTH_SUCCESS,
      AUTH_FAILED
    }

    private Step   mStep;
    private byte[] mPayload;
    private byte   mAuthVersion;
    private long   mTime;

    public AuthHeader()
    {
      // to fit the constraints of Streamable
    }

    public AuthHeader(Step type, byte[] payload, byte authVersion)
    {
      // Time 0 is used for steps whose time is never checked; only AUTH_RESPONSE is compared
      // against the clock.
      this(type, payload, authVersion, 0);
    }

    public AuthHeader(Step type, byte[] payload, byte authVersion, long time)
    {
      mStep = type;
      mPayload = payload;
      mAuthVersion = authVersion;
      mTime = time;
    }

    public long getTime()
    {
      return mTime;
    }

    public byte[] getPayload()
    {
      return mPayload;
    }

    public byte getAuthVersion()
    {
      return mAuthVersion;
    }

    public Step getStep()
    {
      return mStep;
    }

    @Override
    public int size()
    {
      return 0;
    }

    @Override
    public void writeTo(DataOutput dataOutput)
      throws Exception
    {
      // Wire layout is step-name length and bytes in the platform charset, payload length and
      // bytes, version byte, then time; readFrom must read in the same order.
      dataOutput.writeInt(mStep.name().getBytes().length);
      dataOutput.write(mStep.name().getBytes());
      dataOutput.writeInt(mPayload.length);
      dataOutput.write(mPayload);
      dataOutput.writeByte(mAuthVersion);
      dataOutput.writeLong(mTime);
    }

    @Override
    public void readFrom(DataInput dataInput)
      throws Exception
    {
      final int typeSize = dataInput.readInt();
      final byte[] type = readBytes(dataInput, typeSize);
      // Step.valueOf throws IllegalArgumentException for a name that is not a Step constant.
      mStep = Step.valueOf(new String(type));
      final int payloadSize = dataInput.readInt();
      mPayload = readBytes(dataInput, payloadSize);
      mAuthVersion = dataInput.readByte();
      mTime = dataInput.readLong();
    }

    /**
     * Reads exactly size bytes in chunks of at most 1024, so a large declared length grows memory
     * only as data actually arrives; e.g. size 2500 reads 1024, 1024, then 452. readFully throws
     * EOFException if the input ends early.
     */
    private static byte[] readBytes(DataInput dataInput, int size)
      throws IOException
    {
      if (size < 0)
      {
        throw new IOException("Invalid length " + size);
      }
      final byte[] buffer = new byte[Math.min(size, 1024)];
      final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
      int remaining = size;
      while (remaining > 0)
      {
        final int chunk = Math.min(remaining, buffer.length);
        dataInput.readFully(buffer, 0, chunk);
        out.write(buffer, 0, chunk);
        remaining -= chunk;
      }
      return out.toByteArray();
    }
  }

  private ConfigAccessor    mConfigAccessor = null;
  private final BCryptProvider        mBCryptProvider;
  /**
   * Challenges this node has sent and is still waiting on, one per peer address; a new challenge
   * to the same peer replaces the older entry.
   */
  private final Map<Address, FutureResponse>   mPendintRequests;
  /**
   * Salt from the last challenge received from each peer, sent back as the AUTH_SUCCESS payload.
   */
  private final Map<Address, byte[]>           mSalts;

  public void setConfigAccessor(ConfigAccessor configAccessor)
  {
    mConfigAccessor = configAccessor;
  }

  @Override
  public String getName()
  {
    return this.getClass().getName();
  }

  @Override
  public int size()
  {
    return 0;
  }

  @Override
  public void init()
  {
    this.auth.register(this);
  }

  @Override
  public boolean authenticate(AuthToken authToken, Message message)
  {
    final Address nodeRequestingAuth = message.getSrc();

    if (equals(authToken))
    {
      return true;
    }

    // Blocks up to 50 seconds until handleUpEvent validates the peer's AUTH_RESPONSE.
    FutureResponse futureResponse = sendChallenge(nodeRequestingAuth);
    boolean authResult = futureResponse.checkAuthResponse();

    if (!authResult)
    {
      return false;
    }

    Message authRequest = new Message(nodeRequestingAuth).
      setFlag(Message.Flag.OOB);

    // AUTH_REQUEST asks the peer to authenticate this node in turn; its AUTH_SUCCESS reply
    // completes the handshake.
    Header requestHeader = new AuthHeader(AuthHeader.Step.AUTH_REQUEST,
                                          new byte[0],
                                          VERSION);

    authRequest.putHeader(AuthHeader.ID, requestHeader);

    auth.getDownProtocol().down(new Event(Event.MSG, authRequest));

    // Waits up to 50 seconds for AUTH_SUCCESS, which handleUpEvent delivers through
    // validateAuthSuccess.
    authResult = futureResponse.checkAuthSuccess();

    return authResult;
  }

  private FutureResponse sendChallenge(final Address destination)
  {
    final Message challenge = new Message(destination).setFlag(Message.Flag.OOB);
    final String salt = mBCryptProvider.gensalt();
    final Header challengeHeader = new AuthHeader(AuthHeader.Step.AUTH_CHALLENGE, salt.getBytes(), VERSION);
    challenge.putHeader(AuthHeader.ID, challengeHeader);
    ZELog.config.debug(auth.getProtocolStack().getChannel().getName() + " sending challenge to " + destination);
    // The entry is stored before the challenge goes out, so a fast response already finds it.
    FutureResponse futureResponse = new FutureResponse(salt);
    mPendintRequests.put(destination, futureResponse);
    auth.getDownProtocol().down(new Event(Event.MSG, challenge));
    return futureResponse;
  }


  @Override
  public boolean handleUpEvent(Event event)
  {
    try
    {
      // Returning true passes the event on untouched; non-message events, messages from this node
      // and messages without an AuthHeader all take that path.
      if (event.getType() != Event.MSG)
      {
        return true;
      }

      Message message = (Message) event.getArg();

      if (message.getSrc().equals(auth.getAddress()))
      {
        return true;
      }

      AuthHeader authHeader = (AuthHeader) message.getHeader(AuthHeader.ID);
      if(authHeader == null)
      {
        return true;
      }

      switch (authHeader.getStep())
      {
        case AUTH_CHALLENGE:
          // Stores the received salt for a later AUTH_SUCCESS, then answers with the shared
          // password hashed under that salt and stamped with the current time.
          Message challenge = new Message(message.getSrc()).setFlag(Message.Flag.OOB);
          mSalts.put(message.getSrc(), authHeader.getPayload());
          challenge.putHeader(AuthHeader.ID,
                              new AuthHeader(AuthHeader.Step.AUTH_RESPONSE,
                                             mBCryptProvider.hashpw(mConfigAccessor.getLdapPassword(),
                                                                    new String(authHeader.getPayload())).getBytes(),
                                             VERSION,
                                             mClock.now()));


          ZELog.config.debug(auth.getProtocolStack().getChannel().getName() + " received challenge, sending response to " + message.getSrc());
          auth.getDownProtocol().down(new Event(Event.MSG, challenge));
          break;

        case AUTH_RESPONSE:
          if (mPendintRequests.containsKey(message.src()))
          {
            final long now = mClock.now();
            // E.g. a response stamped 1000 and checked at 12000 differs by 11000 and is rejected;
            // the thrown error is caught below, so the waiting authenticate call times out after
            // 50 seconds and returns false.
            if (Math.abs(now - authHeader.getTime()) > TIME_TOLERANCE)
            {
              ZxError err = new TimeOutOfSyncError(message.getSrc());
              ZELog.config.err(err.getMessage());
              throw err;
            }

            ZELog.config.debug(auth.getProtocolStack().getChannel().getName() + " received response from " + message.getSrc() + ", validating");
            mPendintRequests.get(message.getSrc()).validateAuthResponse(authHeader.getPayload());
          }
          break;

        case AUTH_REQUEST:
          // Challenges the requester back and blocks this thread up to 50 seconds; AUTH_SUCCESS is
          // sent only if the response validates and a salt from the requester's earlier challenge
          // is on record, and remove also clears that salt.
          FutureResponse futureResponse = sendChallenge(message.getSrc());
          if (futureResponse.checkAuthResponse()
              && mSalts.containsKey(message.getSrc()))
          {
            Message authResponse = new Message(message.getSrc()).setFlag(Message.Flag.OOB);
            Header authResponseHeader = new AuthHeader(AuthHeader.Step.AUTH_SUCCESS,
                                                       mSalts.remove(message.getSrc()),
                                                       VERSION);
            authResponse.putHeader(AuthHeader.ID, authResponseHeader);
            auth.getDownProtocol().down(new Event(Event.MSG,
                                                  authResponse));
          }

          break;

        case AUTH_SUCCESS:
          if (mPendintRequests.containsKey(message.getSrc()))
          {
            // Removing the entry ends the bookkeeping for this peer's handshake and wakes the
            // waiting checkAuthSuccess.
            mPendintRequests.remove(message.getSrc()).validateAuthSuccess();
          }
          break;

        default:
          break;
      }

      // Returns false for every message carrying an AuthHeader, including those whose handling
      // threw.
      return false;
    }
    catch(Exception e)
    {
      ZELog.config.crit(ZEUtils.exceptionToString(e));
      return false;
    }
  }

  /**
   * No token data goes on the wire, which matches size() returning 0.
   */
  @Override
  public void writeTo(DataOutput dataOutput)
    throws Exception
  {

  }

  @Override
  public void readFrom(DataInput dataInput)
    throws Exception
  {

  }

    /**
     * Meeting point between a thread waiting in authenticate or the AUTH_REQUEST handler and the
     * up thread that receives the peer's replies; every field it changes is guarded by mLock.
     */
    private class FutureResponse
    {
        private final String             mSalt;
        private final ReentrantLock      mLock;
        private final Condition          mWaitResponseValidation;
        private final Condition          mWaitAuthValidation;
        private boolean                  mResponseValidated;
        private boolean                  mAuthValidated;
        private boolean                  mResponseReceived;

        public FutureResponse(String salt)
        {
            mSalt = salt;
            mLock = new ReentrantLock();
            mWaitResponseValidation = mLock.newCondition();
            mWaitAuthValidation = mLock.newCondition();
            mResponseValidated = false;
            mAuthValidated = false;
        }

        /**
         * Returns true only when interrupted; a timeout or a wakeup returns false and leaves the
         * caller to check the flag.
         */
        private boolean waitConditionTimeout(Condition condition)
        {
            try
            {
                condition.await(50, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                return true;
            }
            return false;
        }

        public boolean checkAuthResponse()
        {
            mLock.lock();
            try
            {
                // awaitNanos returns the remaining time, so the loop keeps one 50-second budget
                // across spurious wakeups; running out of time or being interrupted gives false.
                long nanos = TimeUnit.SECONDS.toNanos(50);
                while (!mResponseReceived)
                {
                    if (nanos <= 0)
                    {
                        return false;
                    }
                    try
                    {
                        nanos = mWaitResponseValidation.awaitNanos(nanos);
                    }
                    catch (InterruptedException e)
                    {
                        return false;
                    }
                }
                // mResponseReceived tells "no reply yet" apart from "reply arrived but failed
                // validation".
                return mResponseValidated;
            }
            finally
            {
                mLock.unlock();
            }
        }

        public void validateAuthResponse(byte[] response)
        {
            mLock.lock();
            try
            {
                final String responseStr = new String(response);
                // The reply must match the local password and must also have been made with this
                // challenge's salt, so a hash computed under another salt fails.
                mResponseValidated = mBCryptProvider.checkpw(mConfigAccessor.getLdapPassword(), responseStr) &&
                                     mBCryptProvider.checkSalt(mSalt, responseStr);
                mResponseReceived = true;
                mWaitResponseValidation.signal();
            }
            finally
            {
                mLock.unlock();
            }
        }

        public void validateAuthSuccess()
        {
            mLock.lock();
            try
            {
                mAuthValidated = true;
                mWaitAuthValidation.signal();
            }
            finally
            {
                mLock.unlock();
            }
        }

        public boolean checkAuthSuccess()
        {
            mLock.lock();
            try
            {
                // A single wait, so whatever mAuthValidated holds when the wait ends is returned.
                if (!mAuthValidated && waitConditionTimeout(mWaitAuthValidation))
                {
                    return false;
                }
                return mAuthValidated;
            }
            finally
            {
                mLock.unlock();
            }
        }
    }
}
