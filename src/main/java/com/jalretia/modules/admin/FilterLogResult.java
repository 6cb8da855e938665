/*
 * Holds the outcome of an admin log search: the matched actions, counts of logs and files read,
 * whether every log was read, and two sets of server names. The shorter constructors chain to the
 * full one, which defaults to zero counts and allLogsRead true. Every constructor path creates
 * both sets empty.
 */
package com.jalretia.modules.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterLogResult
{
  public List<ZxAdminAction> adminActionList;
  public int logsRead = 0;
  public int filesRead = 0;
  public boolean allLogsRead = true;
  public Set<String> unreachableServers;
  public Set<String> emptyServers;


  public FilterLogResult() {
    this( new ArrayList<ZxAdminAction>() );
  }

  public FilterLogResult( List<ZxAdminAction> adminActionList )
  {
    this( adminActionList, 0, 0,true );
  }

  public FilterLogResult( List<ZxAdminAction> adminActionList, int logsRead, int filesRead, boolean allLogsRead )
  {
    this.adminActionList = adminActionList;
    this.logsRead = logsRead;
    this.filesRead = filesRead;
    this.allLogsRead = allLogsRead;

    this.unreachableServers = new HashSet<String>();
    this.emptyServers = new HashSet<String>();
  }
}
