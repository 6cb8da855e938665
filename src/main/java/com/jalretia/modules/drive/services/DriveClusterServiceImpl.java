/*
 * Keeps shares in the cluster data store `drive_share`: one entry per target uuid, holding a
 * `shares` list of owner/nodeId containers. `addShare` and `removeShare` read the current list
 * through `listShares`, build a new list, and write it back whole; `removeShare` deletes the entry
 * once the list becomes empty. `start` must register the store with the accessor before any share
 * call, and `stop` unregisters it. `tryLock` and `unlock` act on the separate cluster lock
 * `drive_lock`, not on the share data.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;
import com.jalretia.modules.config.Predicate;

import java.util.Iterator;

import org.apache.commons.lang3.tuple.Pair;

@Singleton
public class DriveClusterServiceImpl implements DriveClusterService {
    public static final String SHARE = "drive_share";
    public static final String DRIVE_LOCK = "drive_lock";
    private final ClusterServiceAccessor mClusterServiceAccessor;
    private final DataStoreFactory mDataStoreFactory;

    @Inject
    public DriveClusterServiceImpl(
        ClusterServiceAccessor clusterServiceAccessor,
        DataStoreFactory dataStoreFactory
    ) {
        mClusterServiceAccessor = clusterServiceAccessor;
        mDataStoreFactory = dataStoreFactory;
    }

    @Override
    public void addShare(String uuid, String owner, String nodeId) throws ClusterError {
        Container newShare = new ContainerImpl();
        newShare.putString("owner", owner);
        newShare.putString("nodeId", nodeId);

        Iterable<Container> shares = listShares(uuid);
        for (Container share : shares) {
            // It is indeed Container.equals() which is called and not the other way around
            if (share.equals(newShare)) {
                return;
            }
        }

        ContainerListContainer updateShares = new ContainerListContainer(shares);
        updateShares.add(newShare);
        Container updateValue = new ContainerImpl();
        updateValue.putListContainer("shares", updateShares);

        mClusterServiceAccessor.set(SHARE, uuid, updateValue);
    }

    @Override
    public void removeShare(String uuid, String owner, String nodeId) throws ClusterError {
        Container share = new ContainerImpl();
        share.putString("owner", owner);
        share.putString("nodeId", nodeId);

        Iterable<Container> shares = listShares(uuid);
        Container updateValue;
        ContainerListContainer updateShares = new ContainerListContainer();
        boolean update = false;
        for (Container currentShare : shares) {
            if (!share.equals(currentShare)) {
                updateShares.add(currentShare);
            } else {
                update = true;
            }
        }
        if (update) {
            if (updateShares.isEmpty()) {
                mClusterServiceAccessor.delete(SHARE, uuid);
            } else {
                updateValue = new ContainerImpl();
                updateValue.putListContainer("shares", updateShares);
                mClusterServiceAccessor.set(SHARE, uuid, updateValue);
            }
        }
    }

    @Override
    public Iterable<Container> listShares(String uuid) {
        try {
            Container container = mClusterServiceAccessor.getContainerValue(SHARE, uuid);
            return container.getListContainer("shares");
        } catch (KeyNotFoundError e) {
            return new ContainerListContainer();
        }
    }

    @Override
    public Iterator<Pair<String, Container>> listAllShares() {
        // Keeps an entry unless it carries a `deleted` flag set to true; entries with no flag, or
        // with the flag false, are returned.
        return mClusterServiceAccessor.query(SHARE, new Predicate<Container>() {
            @Override
            public boolean apply(Container event) {
                if (event.has("deleted")) {
                    if (event.getBoolean("deleted")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean tryLock() {
         return mClusterServiceAccessor.tryLock(DRIVE_LOCK);
    }

    @Override
    public void unlock() {
        mClusterServiceAccessor.unlock(DRIVE_LOCK);
    }

    @Override
    public void start() throws Service.ServiceStartException {
        mClusterServiceAccessor.registerStore(SHARE, mDataStoreFactory);
    }

    @Override
    public void stop() {
        mClusterServiceAccessor.unRegisterStore(SHARE);
    }

    @Override
    public void removeTarget(String key) throws ClusterError {
        mClusterServiceAccessor.delete(SHARE, key);
    }
}
