/*
 * Deletes everything an owner has in drive in two passes. First, every row from getAllNodesByOwner
 * is collected into a list. Then each row is handed, in that order, to one delete visitor acting
 * as the owner's sudo user, and endVisit runs once at the end. The reply gives the owner's uuid
 * and how many rows were collected.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitor;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitorFactory;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.server.DriveStatements;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Brings the drive of an owner ("ownerId", id or name) back to its first state: every node the
 * owner has goes for good, content included, and only the shared roots stay.
 */
public class DriveResetHandler extends ZEPAPIHandler
{
  private final DriveStatements               mDriveStatements;
  private final DriveUserFactory              mDriveUserFactory;
  private final DriveDeleteNodeVisitorFactory mDriveDeleteNodeVisitorFactory;

  @Inject
  public DriveResetHandler(
    DriveStatements driveStatements,
    DriveUserFactory driveUserFactory,
    DriveDeleteNodeVisitorFactory driveDeleteNodeVisitorFactory
  )
  {
    mDriveStatements = driveStatements;
    mDriveUserFactory = driveUserFactory;
    mDriveDeleteNodeVisitorFactory = driveDeleteNodeVisitorFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // "ownerId" may be an account id or a name; the owner's uuid, not the given string, is what
    // the queries and the reply use.
    final DriveZimbraAccount owner = mDriveUserFactory.createFromZimbraAccountIdOrName(context.getParameter("ownerId"));
    final List<Container> nodes = new ArrayList<>();
    try
    {
      // Read in full first: the pages are read by offset, and deleting moves the rows under it.
      final Iterator<Container> it = mDriveStatements.getAllNodesByOwner(owner.getUuid());
      while (it.hasNext())
      {
        nodes.add(it.next());
      }
    }
    catch (SQLException e)
    {
      throw new DriveDbException(e);
    }

    // A single visitor is built for all nodes, so whatever it gathers across visits is handled
    // together by endVisit.
    final DriveDeleteNodeVisitor visitor = mDriveDeleteNodeVisitorFactory.create(
      mDriveUserFactory.sudoUser(owner), Optional.empty());
    for (Container node : nodes)
    {
      visitor.visit(node);
    }
    // endVisit must come after the last visit and is called once, even when the list is empty.
    visitor.endVisit();
    // deletedNodes counts the rows read, so an owner with no nodes gets 0 and the visitor sees
    // only endVisit.
    return new ZEPAPIResponse().setOk().setResponse(
      new JSONObject().put("ownerId", owner.getUuid()).put("deletedNodes", nodes.size()));
  }
}
