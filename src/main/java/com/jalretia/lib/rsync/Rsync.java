/*
 * Copies files to or from another server by running rsync in archive mode over ssh as the zimbra
 * user. Both public methods build a user@host:path remote string and hand it to a single copy
 * routine, which logs and raises RsyncError when the run fails.
 */
package com.jalretia.lib.rsync;

import com.github.fracpete.processoutput4j.output.CollectingProcessOutput;
import com.github.fracpete.rsync4j.RSync;
import com.jalretia.lib.Error.RsyncError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Server;

public class Rsync {
  private static final String ZIMBRA_USER = "zimbra";

  /**
   * Remote shell handed to rsync, so authentication uses this identity file.
   */
  private static final String RSH = "ssh -i /opt/zimbra/.ssh/zimbra_identity";

  public static void copyToRemote( String local, Server server, String remote ) throws RsyncError{
    String remotePath = buildRemote(server, remote);
    copy(local, remotePath);
  }

  public static void copyFromRemote( String remote, Server server, String local ) throws RsyncError{
    String remotePath = buildRemote(server, remote);
    copy(remotePath, local );
  }

  /**
   * A run that finishes with failure raises RsyncError carrying stderr; exceptions from the run
   * are logged and rethrown as RsyncError with their message.
   */
  private static void copy( String source, String destination ) throws RsyncError {
    try{
      CollectingProcessOutput output = new RSync()
          .source( source )
          .destination( destination )
          .archive( true )
          .rsh( RSH )
          .execute();
      if(!output.hasSucceeded()){
        throw new RsyncError( source, destination, output.getStdErr() );
      } else {
        ZELog.core.debug("rsync executed successfully: source " + source + " destination "+ destination + " " + output.getStdOut());
      }
    } catch (Exception e) {
      ZELog.core.err(ZEUtils.exceptionToString( e ));
      throw new RsyncError( source, destination, e.getMessage() );
    }
  }

  /**
   * For example host "mail1" and path "/tmp/x" give "zimbra@mail1:/tmp/x".
   */
  private static String buildRemote( Server server, String path ){
    return String.format( "%s@%s:%s", ZIMBRA_USER, server.getServerHostname(), path );
  }
}
