// Stand-in: the coordinator (ZooKeeper, through Curator's test server) and one Kafka broker that
// registers in it, both in this process on loopback, for runs and tests of the cluster code. The
// broker keeps its log in a temporary directory and creates topics on first use. Point the
// coordinator endpoint setting at zookeeperConnect() and the brokers setting at brokers().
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

  public CoordinatorAndBroker() throws Exception
  {
    mZookeeper = new TestingServer(freePort(), true);
    mLogDir = Files.createTempDirectory("standin-kafka").toFile();
    mBrokerPort = freePort();

    Properties properties = new Properties();
    properties.put("broker.id", "0");
    properties.put("zookeeper.connect", mZookeeper.getConnectString());
    properties.put("listeners", "PLAINTEXT://127.0.0.1:" + mBrokerPort);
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
    return mZookeeper.getConnectString();
  }

  public String brokers()
  {
    return "127.0.0.1:" + mBrokerPort;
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
