package com.jalretia.lib.jgroups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.ClusterStore;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DeepCopy;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.protocols.AUTH;
import org.jgroups.protocols.CENTRAL_LOCK;
import org.jgroups.protocols.FD_ALL;
import org.jgroups.protocols.FD_SOCK;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.protocols.pbcast.STATE_TRANSFER;
import org.jgroups.stack.IpAddress;
import org.openzal.zal.Provisioning;

/**
 * The config cluster: the servers of the server list, each named by its host name and reached on
 * its configPort (the next configPortRange ports too) and its configFdPort; a joining server proves
 * it knows the LDAP password (ClusterAuth). Started only when the list names more servers than
 * this one. The config store then sends each change of its records to the others, and keeps the
 * changes they send; a server that joins gets the records of every store from the coordinator
 * (STATE_TRANSFER), and the config store's locks are the cluster's (CENTRAL_LOCK).
 */
@Singleton
public class ConfigChannel extends ReceiverAdapter implements Service
{
  private static final String CLUSTER_NAME = "jalretia-config";
  private static final long   STATE_TIMEOUT = 10000L;

  private final ConfigAccessor         mConfigAccessor;
  private final Provisioning           mProvisioning;
  private final ServerConfig           mServerConfig;
  private final AttributeList          mAttributeList;
  private final AdditionalLog          mAdditionalLog;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private JChannel                     mChannel = null;

  @Inject
  public ConfigChannel(ConfigAccessor configAccessor, Provisioning provisioning, ConfigProvider configProvider, AttributeList attributeList, AdditionalLog additionalLog, ClusterServiceAccessor clusterServiceAccessor)
  {
    mConfigAccessor = configAccessor;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mAttributeList = attributeList;
    mAdditionalLog = additionalLog;
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    String currentServer = mConfigAccessor.getCurrentServer();
    List<String> servers = Arrays.asList(mConfigAccessor.getServerList());
    if (mChannel != null || !servers.contains(currentServer) || servers.size() < 2)
    {
      return;
    }
    try
    {
      List<PhysicalAddress> initialHosts = new ArrayList<>();
      for (String server : servers)
      {
        initialHosts.add(new IpAddress(server, mServerConfig.getConfigPort(mProvisioning.getServerByName(server))));
      }
      InetAddress bindAddress = InetAddress.getByName(currentServer);
      TCP tcp = new TCP();
      tcp.setBindAddress(bindAddress);
      tcp.setBindPort(mServerConfig.getConfigPort(mProvisioning.getLocalServer()));
      tcp.setPortRange(mServerConfig.getConfigPortRange(mProvisioning.getLocalServer()));
      TCPPING tcpPing = new TCPPING();
      ClusterAuth clusterAuth = new ClusterAuth();
      clusterAuth.setConfigAccessor(mConfigAccessor);
      AUTH auth = new AUTH().setAuthToken(clusterAuth);
      clusterAuth.setAuth(auth);
      JChannel channel = new JChannel(
        tcp,
        tcpPing,
        new MERGE3(),
        new FD_SOCK().setValue("bind_addr", bindAddress).setValue("start_port", mServerConfig.getConfigFdPort(mProvisioning.getLocalServer())),
        new FD_ALL(),
        new VERIFY_SUSPECT(),
        new NAKACK2(),
        new UNICAST3(),
        new STABLE(),
        auth,
        new GMS(),
        new FRAG2(),
        new STATE_TRANSFER(),
        new CENTRAL_LOCK()
      );
      // The stack's start sets the discovery's defaults: its hosts are given after it.
      tcpPing.setInitialHosts(initialHosts);
      tcpPing.setPortRange(mServerConfig.getConfigPortRange(mProvisioning.getLocalServer()));
      channel.setName(currentServer);
      channel.setDiscardOwnMessages(true);
      channel.setReceiver(this);
      ZELog.config.info("Joining the config cluster at " + initialHosts);
      try
      {
        channel.connect(CLUSTER_NAME);
      }
      catch (Exception e)
      {
        channel.close();
        throw e;
      }
      mChannel = channel;
      boolean stateSynced = true;
      try
      {
        channel.getState(null, STATE_TIMEOUT);
      }
      catch (Exception e)
      {
        stateSynced = false;
        ZELog.config.warn("Unable to get the records of the config cluster: " + e.getMessage());
      }
      mClusterServiceAccessor.setChannelAccessor(new ChannelAccessorImpl(mAttributeList, channel, mAdditionalLog), stateSynced);
    }
    catch (Exception e)
    {
      throw new ServiceStartException("Unable to join the config cluster", e);
    }
  }

  @Override
  public synchronized void stop()
  {
    if (mChannel != null)
    {
      mClusterServiceAccessor.setChannelAccessor(null, true);
      mChannel.close();
      mChannel = null;
    }
  }

  @Override
  public void viewAccepted(View view)
  {
    ZELog.config.info("Config cluster members: " + view.getMembers());
  }

  /**
   * The records of every store, for a server that joins: each as the JSON of the record with its
   * scope, as a change of it is sent.
   */
  @Override
  public void getState(OutputStream output) throws Exception
  {
    ObjectOutputStream records = new ObjectOutputStream(output);
    for (ClusterStore store : mClusterServiceAccessor.getAllStores())
    {
      Iterator<Container> iterator = store.getIterator();
      while (iterator.hasNext())
      {
        Container record = DeepCopy.cloneContainer(iterator.next());
        record.putString("scope", store.getScope());
        records.writeObject(record.toJsonString());
      }
    }
    records.writeObject(null);
    records.flush();
  }

  /**
   * The records of the config cluster, on joining it: each kept as the change it stands for.
   */
  @Override
  public void setState(InputStream input) throws Exception
  {
    ObjectInputStream records = new ObjectInputStream(input);
    for (Object record = records.readObject(); record != null; record = records.readObject())
    {
      receive(new Message(null, record));
    }
  }

  /**
   * A record of the "jalretia" scope comes as a ConfigEvent, one of any other scope as the JSON of
   * the record with its scope.
   */
  @Override
  public void receive(Message message)
  {
    try
    {
      Object payload = message.getObject();
      String scope;
      Container record;
      if (payload instanceof ConfigEvent)
      {
        scope = ((ConfigEvent) payload).getScope();
        record = ((ConfigEvent) payload).getContent().getContainer();
      }
      else
      {
        record = ZEUtils.buildContainer((String) payload);
        scope = record.getString("scope");
        mAdditionalLog.logReceive(record, String.valueOf(message.getSrc()));
        record.remove("scope");
      }
      mClusterServiceAccessor.receive(scope, record.getString("key"), record);
    }
    catch (Exception e)
    {
      ZELog.config.warn("Unable to apply the config change from " + message.getSrc() + ": " + ZEUtils.exceptionToString(e));
    }
  }
}
