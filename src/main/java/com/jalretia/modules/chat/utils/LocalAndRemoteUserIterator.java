/*
 * Splits one list of user names into chat users hosted on this server and users hosted elsewhere,
 * using the provisioning service to look each name up. Each getter builds a fresh iterator over
 * the same list, so callers can make several independent passes over it. The local and remote
 * iterators wrap the list iterator in a filter that queries provisioning for every element on
 * every pass. Names with no account appear in neither filtered iterator, but getAllUserIterator
 * still returns them.
 */
package com.jalretia.modules.chat.utils;

import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Filter;

/**
 * An instance of LocalAndRemoteUserIterator is used to get two Iterators:
 * one that iterates over only local users and one that iterates over remote users
 */
public class LocalAndRemoteUserIterator {
  private final Provisioning mProvisioning;
  /**
   * Held by reference, not copied, so changes to the caller's list show up in iterators created
   * later.
   */
  private final List<String> mUserList;

  public LocalAndRemoteUserIterator(Provisioning provisioning, List<String> users) {
    mProvisioning = provisioning;
    mUserList = users;
  }

  public Iterator<String> getLocalUserIterator() {
    return new LocalUsersIterator(mUserList.iterator());
  }

  public Iterator<String> getRemoteUserIterator() {
    return new RemoteUsersIterator(mUserList.iterator());
  }

  /**
   * Unfiltered, so it includes unknown accounts and users on both local and remote servers.
   */
  public Iterator<String>  getAllUserIterator() {
    return mUserList.iterator();
  }

  /**
   * Iterator that filters out remote users
   */
  private class LocalUsersIterator extends FilteredIterator<String> {

    public LocalUsersIterator(Iterator<String> iterator) {
      super(
          new Filter<String>() {
            @Override
            public boolean filterOut(String user) {
              // Returning true marks the user to be filtered out, so a name is kept only when its
              // account resolves and is on this server.
              try {
                Account account = mProvisioning.assertAccountByName(user);
                return !mProvisioning.onLocalServer(account);
              }
              catch(NoSuchAccountException ex) {
                ZELog.chat.info("Unable to find " + user + ". Filtering out.");
                return true;
              }
            }

            @Override
            public void setChildFilter(Filter<String> filter) {
            }
          },
          iterator
      );
    }
  }

  /**
   * Iterator that filters out local users
   */
  private class RemoteUsersIterator extends FilteredIterator<String> {

    public RemoteUsersIterator(Iterator<String> iterator) {
      super(
          new Filter<String>() {
            @Override
            public boolean filterOut(String user) {
              try {
                Account account = mProvisioning.assertAccountByName(user);
                // This is the inverse of the local filter for known accounts, but an unknown
                // account is still dropped here too.
                return mProvisioning.onLocalServer(account);
              }
              catch(NoSuchAccountException ex) {
                ZELog.chat.info("Unable to find " + user + ". Filtering out.");
                return true;
              }
            }

            @Override
            public void setChildFilter(Filter<String> filter) {
            }
          },
          iterator
      );
    }
  }
}
