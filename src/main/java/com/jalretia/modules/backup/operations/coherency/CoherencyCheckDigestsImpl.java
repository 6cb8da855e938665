/*
 * Finds orphaned content in a two-level digest store. It lists each subdirectory of the root, then
 * each file inside, and treats a file name without a ".tmp" suffix as its digest. A digest found
 * in neither the listener nor the used set is reported as orphaned through the exception receiver.
 * Listing errors are reported and skip only the affected level. A stop request surfaces as an
 * OperationBlockingError, which ends the whole scan and is passed to the receiver, not thrown.
 * Every checked file is counted in the statistics, and feedback is refreshed every 100 files.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.Set;

public class CoherencyCheckDigestsImpl implements CoherencyCheckDigests
{

  private final Directory                            mRoot;
  private final ExceptionReceiver                    mExceptionReceiver;
  private final FeedbackProviderImpl                 mFeedbackProvider;
  private final CoherencyCheckStatistics mCoherencyCheckStatistics;
  private final GenericOperationStopper              mOperationStopper;

  public CoherencyCheckDigestsImpl(
    Directory root,
    ExceptionReceiver exceptionReceiver,
    FeedbackProviderImpl feedbackProvider,
    CoherencyCheckStatistics coherencyCheckStatistics,
    GenericOperationStopper operationStopper )
  {

    mRoot = root;
    mExceptionReceiver = exceptionReceiver;
    mFeedbackProvider = feedbackProvider;
    mCoherencyCheckStatistics = coherencyCheckStatistics;
    mOperationStopper = operationStopper;
  }

  @Override
  public void check(
    Set<String> usedDigests,
    NewDigestsListener newDigestsListener )
  {
    Iterator<Directory> directories;
    try
    {
      directories = mRoot.directoryIterator().syncAndGet();
    }
    catch( VfsError err )
    {
      mExceptionReceiver.continueAfterException( err );
      // If the root cannot be listed, no directory is checked and the error is only reported.
      return;
    }

    try
    {
      while( directories.hasNext() )
      {
        checkDigestsDir( directories.next(), usedDigests, newDigestsListener );
      }
    }
    catch( OperationBlockingError e )
    {
      // The stop error leaves the loop, so later directories are not checked.
      mExceptionReceiver.continueAfterException( e );
    }
  }

  private void checkDigestsDir(
    Directory digestsDir,
    Set<String> usedDigests,
    NewDigestsListener newDigestsListener )
          throws OperationBlockingError
  {
    Iterator<File> digests;

    try
    {
      digests = digestsDir.fileIterator().syncAndGet();
    }
    catch( VfsError err )
    {
      mExceptionReceiver.continueAfterException( err );
      return;
    }

    // A directory that cannot be listed is skipped; the scan goes on with the next one.
    while( digests.hasNext() )
    {
      // Checked before each file, so a stop is noticed within one file.
      mOperationStopper.checkIfOperationIsStopping();
      File digest = digests.next();
      String digestName = digest.getName();
      if( digestName.endsWith( ".tmp" ) )
      {
        // A name such as "abc.tmp" becomes "abc", so a temporary file counts as its digest and is
        // not orphaned when that digest is known.
        digestName = digestName.substring( 0, digestName.length() - 4 );
      }
      if( !(newDigestsListener.contains( digestName ) || usedDigests.contains( digestName )) )
      {
        // The report uses the file's real name, with any ".tmp" suffix kept.
        mExceptionReceiver.continueAfterException( new CoherencyCheckFoundOrphanedContent( digest.getPath(), digest.getName() ) );
      }

      mCoherencyCheckStatistics.incrementCheckedDigests();
      // The count is cumulative across directories, so feedback updates at 100, 200 and so on
      // checked files.
      if( mCoherencyCheckStatistics.getCountCheckedDigests() % 100 == 0 )
      {
        mFeedbackProvider.update();
      }
    }
  }
}
