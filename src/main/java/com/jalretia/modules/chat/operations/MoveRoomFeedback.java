/*
 * Collects progress counters for a room move, plus the name of the room being worked on, so one
 * operation can update them while its feedback is read. Callers add to the counters and set the
 * current name as the move advances. encode copies every value into a Container under fixed keys,
 * and the progress template of MoveRoomOperationSender refers to those keys by name. Each field is
 * an atomic holder, so adds from different threads are not lost. encode reads the fields one at a
 * time, though, so it can mix values from before and after a concurrent update.
 */
package com.jalretia.modules.chat.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MoveRoomFeedback implements ContainerEncoder
{
  private final AtomicInteger mNumMessagesMoved;
  private final AtomicInteger mNumAcksMoved;
  private final AtomicInteger mNumMutesMoved;
  private final AtomicInteger mNumClearsMoved;
  /**
   * Until setCurrentRoomName is first called, encode writes an empty string for the room name.
   */
  private final AtomicReference<String> mCurrentRoomName;
  private final AtomicInteger mNumRoomMoved;
  private final AtomicInteger mNumRoomFailed;
  private final AtomicInteger mTotalRoomsInvolved;

  public MoveRoomFeedback()
  {
    this.mNumAcksMoved = new AtomicInteger(0);
    this.mNumMutesMoved = new AtomicInteger(0);
    this.mNumClearsMoved = new AtomicInteger(0);
    this.mCurrentRoomName = new AtomicReference<>("");
    this.mNumRoomMoved = new AtomicInteger(0);
    this.mTotalRoomsInvolved = new AtomicInteger(0);
    this.mNumMessagesMoved = new AtomicInteger(0);
    this.mNumRoomFailed = new AtomicInteger(0);
  }

  /**
   * Adds rather than sets, so repeated calls accumulate; a negative argument lowers the count, and
   * a sum past Integer.MAX_VALUE wraps to a negative value as AtomicInteger does.
   */
  public void addNumMessagesMoved(int numMessagesMoved)
  {
    mNumMessagesMoved.addAndGet(numMessagesMoved);
  }

  public void addNumAcksMoved(int numAcksMoved)
  {
    mNumAcksMoved.addAndGet(numAcksMoved);
  }

  public void addNumMutesMoved(int numMutesMoved)
  {
    mNumMutesMoved.addAndGet(numMutesMoved);
  }

  public void addNumClearsMoved(int numClearsMoved)
  {
    mNumClearsMoved.addAndGet(numClearsMoved);
  }

  public void setCurrentRoomName(String currentRoomName)
  {
    mCurrentRoomName.set(currentRoomName);
  }

  public void addNumRoomMoved(int numRoomMoved)
  {
    mNumRoomMoved.addAndGet(numRoomMoved);
  }

  public void addTotalRoomsInvolved(int totalRoomsInvolved)
  {
    mTotalRoomsInvolved.addAndGet(totalRoomsInvolved);
  }

  public void addNumRoomFailed(int numRoomFailed)
  {
    mNumRoomFailed.addAndGet(numRoomFailed);
  }

  public int getNumMessagesMoved()
  {
    return mNumMessagesMoved.get();
  }

  public int getNumAcksMoved()
  {
    return mNumAcksMoved.get();
  }

  public int getNumMutesMoved()
  {
    return mNumMutesMoved.get();
  }

  public int getNumClearsMoved()
  {
    return mNumClearsMoved.get();
  }

  public String getCurrentRoomName()
  {
    return mCurrentRoomName.get();
  }

  public int getNumRoomMoved()
  {
    return mNumRoomMoved.get();
  }

  public int getTotalRoomsInvolved()
  {
    return mTotalRoomsInvolved.get();
  }

  public int getNumRoomFailed()
  {
    return mNumRoomFailed.get();
  }

  @Override
  public Container encode()
  {
    // The key names here are the ones the sProgressTemplate placeholders in
    // MoveRoomOperationSender refer to, such as messagesMoved and ackMoved, so renaming one
    // affects that template; the int counters are widened through putLong.
    Container result = new ContainerImpl();
    result.putLong("messagesMoved", mNumMessagesMoved.get());
    result.putLong("ackMoved", mNumAcksMoved.get());
    result.putLong("mutesMoved", mNumMutesMoved.get());
    result.putLong("clearsMoved", mNumClearsMoved.get());
    result.putString("currentRoomName", mCurrentRoomName.get());
    result.putLong("roomMoved", mNumRoomMoved.get());
    result.putLong("totalRoomInvolved", mTotalRoomsInvolved.get());
    result.putLong("roomFailed", mNumRoomFailed.get());
    return result;
  }

}
