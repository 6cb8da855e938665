// Stand-in: the coordinator (ZooKeeper, through Curator's test server) and one Kafka broker that
// registers in it, both in this process on loopback, for runs and tests of the cluster code. The
// broker keeps its log in a temporary directory and creates topics on first use. Point the
// coordinator endpoint setting at zookeeperConnect() and the brokers setting at brokers().
// Run on its own (main), it prints both endpoints and keeps running until killed; its optional
// argument is the address the broker listens on (by default 127.0.0.1), for servers in other
// network namespaces of this machine.
package standin.cluster;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.curator.test.TestingServer;
import org.apache.kafka.common.utils.Time;
import scala.Option;

public class CoordinatorAndBroker implements AutoCloseable
{
  private final TestingServer mZookeeper;
  private final KafkaServer   mBroker;
  private final File          mLogDir;
  private final int           mBrokerPort;
  private final String        mHost;

  public static void main(String[] args) throws Exception
  {
    CoordinatorAndBroker cluster = new CoordinatorAndBroker(args.length > 0 ? args[0] : "127.0.0.1");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try
      {
        cluster.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }));
    System.out.println("coordinator " + cluster.zookeeperConnect());
    System.out.println("brokers " + cluster.brokers());
    Thread.currentThread().join();
  }

  public CoordinatorAndBroker() throws Exception
  {
    this("127.0.0.1");
  }

  public CoordinatorAndBroker(String host) throws Exception
  {
    mHost = host;
    mZookeeper = new TestingServer(freePort(), true);
    mLogDir = Files.createTempDirectory("standin-kafka").toFile();
    mBrokerPort = freePort();

    Properties properties = new Properties();
    properties.put("broker.id", "0");
    properties.put("zookeeper.connect", mZookeeper.getConnectString());
    properties.put("listeners", "PLAINTEXT://" + host + ":" + mBrokerPort);
    properties.put("log.dirs", mLogDir.getAbsolutePath());
    properties.put("offsets.topic.replication.factor", "1");
    properties.put("offsets.topic.num.partitions", "1");
    properties.put("transaction.state.log.replication.factor", "1");
    properties.put("transaction.state.log.min.isr", "1");
    properties.put("group.initial.rebalance.delay.ms", "0");
    properties.put("auto.create.topics.enable", "true");
    properties.put("num.partitions", "1");
    mBroker = new KafkaServer(KafkaConfig.fromProps(properties), Time.SYSTEM, Option.empty(), false);
    mBroker.startup();
  }

  public String zookeeperConnect()
  {
    return mHost + ":" + mZookeeper.getPort();
  }

  public String brokers()
  {
    return mHost + ":" + mBrokerPort;
  }

  @Override
  public void close() throws IOException
  {
    mBroker.shutdown();
    mBroker.awaitShutdown();
    mZookeeper.close();
    deleteRecursively(mLogDir);
  }

  private static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  private static void deleteRecursively(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        deleteRecursively(child);
      }
    }
    file.delete();
  }
}
