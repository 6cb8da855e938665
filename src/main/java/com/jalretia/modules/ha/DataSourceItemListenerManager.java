/*
 * Keeps a set of listeners and passes each item-change update for an account to all of them. Each
 * listener call runs inside Try.of, so an exception in one listener does not stop the others.
 * Because the set is a HashSet, registering the same listener twice has no extra effect and the
 * notification order is unspecified.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataSourceItemListenerManager {

  public interface DataSourceItemChangesListener {

    void onUpdate(String accountId, IContainerList<IContainer> itemIds);
  }

  private final HashSet<DataSourceItemChangesListener> dataSourceItemChangesListeners;

  public void update(String accountId, IContainerList<IContainer> itemIds) {
    dataSourceItemChangesListeners.forEach(
      listener -> Try.of(
        () -> {
          listener.onUpdate(accountId, itemIds);
          return null;
        }
        )
      );
  }

  @Inject
  public DataSourceItemListenerManager() {
    dataSourceItemChangesListeners = new HashSet<>();
  }

  public void register(DataSourceItemChangesListener listener) {
    dataSourceItemChangesListeners.add(listener);
  }

  public void unregister(DataSourceItemChangesListener listener) {
    dataSourceItemChangesListeners.remove(listener);
  }

}
