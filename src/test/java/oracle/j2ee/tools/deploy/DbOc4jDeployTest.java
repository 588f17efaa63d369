/*
 * Runs DbOc4jDeploy.deploy end to end in a temporary Oracle home holding copies of oc4j.jar and
 * template_db.jar from stubs/target, and checks its exit code and the files it leaves. The tests
 * expect 0 on success, 1 for a bad command line, 2 with no deploy_db.ini, 3 when the instance
 * cannot be created, 4 when it cannot start, 5 when an application fails and 9 for a node without
 * a folder.
 */
package oracle.j2ee.tools.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DbOc4jDeploy on a copy of the stand-in Oracle home that the stubs build makes.
 */
public class DbOc4jDeployTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File j2ee;
  private File instance;
  private int rmiPort;

  @Before
  public void setUp() throws IOException
  {
    j2ee = new File(tmp.getRoot(), "oraclehome/oc4j/j2ee");
    instance = new File(j2ee, "OC4J_Test");
    File home = new File(j2ee, "home");
    home.mkdirs();
    for (String jar : new String[] {"oc4j.jar", "template_db.jar"})
      Files.copy(Paths.get("stubs/target/oraclehome/oc4j/j2ee/home", jar), new File(home, jar).toPath());

    // Binding port 0 lets the system pick a free port. It is closed at once so the deployed
    // instance can listen on it as its RMI_PORT.
    ServerSocket socket = new ServerSocket(0);
    rmiPort = socket.getLocalPort();
    socket.close();
  }

  @Test
  public void rejectsAnInvalidCommandLine()
  {
    // The tests expect 1 for -help, an extra -verbose, -password or -oraclehome alone, -nodelist
    // without -localnode, and a -localnode outside the list.
    assertEquals(1, new DbOc4jDeploy().deploy(new String[] {"-help"}));
    assertEquals(1, deploy("-verbose"));
    assertEquals(1, new DbOc4jDeploy().deploy(new String[] {"-password", "s3cret"}));
    assertEquals(1, new DbOc4jDeploy().deploy(new String[] {"-oraclehome", j2ee.getParentFile().getParent()}));
    assertEquals(1, deploy("-nodelist", "a,b"));
    assertEquals(1, deploy("-nodelist", "a,b", "-localnode", "c"));
    assertEquals(2, deploy());
  }

  @Test
  public void deploysAnInstanceOnceOnly() throws IOException
  {
    writeIni(tmp.newFile("tools.ear").getPath());
    assertEquals(0, deploy());

    String rmi = read(instance, "config/rmi.xml");
    assertTrue(rmi, rmi.contains("port=\"" + rmiPort + "\"") && rmi.contains("ssl-port=\"12790\""));
    assertTrue(read(instance, "config/jms.xml").contains("port=\"9140\""));
    assertTrue(read(instance, "config/system-application.xml").contains(j2ee.getParentFile().getParent() + "/oc4j"));
    String jazn = read(instance, "config/jazn.xml");
    // The -password value becomes the admin user's credentials, and the user is activated.
    assertTrue(jazn, jazn.contains("credentials=\"s3cret\"") && jazn.contains("deactivated=\"false\""));
    assertTrue(new File(j2ee, "oc4j_applications/hello/hello.ear").isFile());
    assertTrue(new File(j2ee, "oc4j_applications/tools/tools.ear").isFile());
    String site = read(instance, "config/http-web-site.xml");
    assertTrue(site, site.contains("port=\"7790\"") && site.contains("name=\"hello-web\" root=\"/hello\""));
    assertTrue(Arrays.toString(j2ee.list()), Arrays.toString(j2ee.list()).matches(".*deploy_db\\.ini\\.\\d+\\.bak.*"));
    String ini = read(j2ee, "deploy_db.ini");
    assertTrue(ini, ini.contains("DEPLOYED=true") && !ini.contains("DEPLOYED=false") && ini.contains("BOUND=true"));
    // This bind succeeds only once the instance has exited, so the deploy must have shut it down.
    new ServerSocket(rmiPort, 50, InetAddress.getByName("localhost")).close();

    // with the RMI port taken, starting the instance again would fail
    assertEquals(0, deployWithRmiPortTaken());
    // Binding appends a web-app element on each call, so an unchanged file shows hello-web was not
    // bound again.
    assertEquals(site, read(instance, "config/http-web-site.xml"));
  }

  /**
   * The four-minute limit leaves room for the startup timeout that the sleeping java script below
   * runs into.
   */
  @Test(timeout = 240000)
  public void reportsWhatFailed() throws IOException
  {
    String missing = new File(tmp.getRoot(), "missing.ear").getPath();
    writeIni(missing);
    assertEquals(5, deploy());
    // The failure is recorded in the ini right after the application's location, and hello is
    // still deployed.
    assertTrue(read(j2ee, "deploy_db.ini").contains("APP_LOCATION=" + missing + "\nDEPLOYED=false"));
    assertTrue(new File(j2ee, "oc4j_applications/hello/hello.ear").isFile());

    // tools is still undeployed, so the instance has to start, and the held port stops it.
    assertEquals(4, deployWithRmiPortTaken());

    // an instance that never says it is initialized is given up after the startup timeout
    File java = new File(tmp.newFolder("jdk", "bin"), "java");
    // This java sleeps ten minutes and never prints anything. -jdkhome is taken as the folder
    // holding bin/java.
    Files.write(java.toPath(), "#!/bin/sh\nexec sleep 600\n".getBytes("UTF-8"));
    assertTrue(java.setExecutable(true));
    assertEquals(4, deploy("-jdkhome", java.getParentFile().getParent()));

    assertTrue(instance.renameTo(new File(tmp.getRoot(), "old")));
    assertTrue(new File(j2ee, "home/template_db.jar").delete());
    assertEquals(3, deploy());
  }

  @Test
  public void propagatesToASharedFileSystem() throws IOException
  {
    writeIni(tmp.newFile("tools.ear").getPath());
    // With cluster.nodes.dir unset, Cluster treats every path as shared, so node b's copy is
    // OC4J_Test_b beside the local instance.
    assertEquals(0, deploy("-nodelist", "a,b", "-localnode", "a"));
    assertEquals(read(instance, "config/jazn.xml"), read(j2ee, "OC4J_Test_b/config/jazn.xml"));
    assertTrue(read(j2ee, "deploy_db.ini").contains("DISTRIBUTED=true"));

    // Already deployed and distributed, the rerun needs no instance started, so the held port does
    // no harm.
    assertEquals(0, deployWithRmiPortTaken("-nodelist", "a,b", "-localnode", "a"));
  }

  @Test
  public void propagatesThroughClusterCommands() throws IOException
  {
    writeIni(tmp.newFile("tools.ear").getPath());
    File nodes = tmp.newFolder("nodes");
    new File(nodes, "a").mkdir();
    new File(nodes, "b").mkdir();
    // Node N's disk becomes nodes/N, so paths here are not shared and copies go through
    // ClusterCmd.
    System.setProperty("cluster.nodes.dir", nodes.getPath());
    try
    {
      assertEquals(9, deploy("-nodelist", "a,c", "-localnode", "a"));
      assertEquals(0, deploy("-nodelist", "a,b", "-localnode", "a"));
    }
    finally
    {
      System.clearProperty("cluster.nodes.dir");
    }
    // ClusterCmd places a node's copy at the node's folder followed by the absolute local path.
    File onB = new File(nodes, "b" + j2ee.getAbsolutePath());
    assertEquals(read(instance, "config/jazn.xml"), read(onB, "OC4J_Test/config/jazn.xml"));
    assertTrue(new File(onB, "oc4j_applications/tools/tools.ear").isFile());
  }

  private void writeIni(String toolsLocation) throws IOException
  {
    // tmp.newFile fails on an existing file, so writeIni suits one call per test. hello.ear is an
    // empty file.
    String ini = "[component]\nCMP_NAME=OC4J_Test\nHTTP_PORT=7790\nJMS_PORT=9140\nRMI_PORT=" + rmiPort +
      "\nRMIS_PORT=12790\nJVM_OPTION=-Xmx64m\n\n" +
      "[application]\nCMP_NAME=OC4J_Test\nAPP_DEPLOYMENT_NAME=hello\nAPP_LOCATION=" + tmp.newFile("hello.ear") +
      "\nWEB_APP_NAME=hello-web\nCONTEXT_ROOT=/hello\n\n" +
      "[application]\nCMP_NAME=OC4J_Test\nAPP_DEPLOYMENT_NAME=tools\nAPP_LOCATION=" + toolsLocation + "\n";
    Files.write(new File(j2ee, "deploy_db.ini").toPath(), ini.getBytes("UTF-8"));
  }

  private int deploy(String... more)
  {
    // The Oracle home is j2ee's grandparent and the JDK is the one running the test. Extra
    // arguments follow these.
    String[] args = {"-oraclehome", j2ee.getParentFile().getParent(), "-jdkhome", System.getProperty("java.home"),
                     "-password", "s3cret"};
    String[] all = Arrays.copyOf(args, args.length + more.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    return new DbOc4jDeploy().deploy(all);
  }

  private int deployWithRmiPortTaken(String... more) throws IOException
  {
    // The port is held on localhost, the address the instance binds, for the whole deploy call.
    ServerSocket taken = new ServerSocket(rmiPort, 50, InetAddress.getByName("localhost"));
    try
    {
      return deploy(more);
    }
    finally
    {
      taken.close();
    }
  }

  private static String read(File dir, String name) throws IOException
  {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }
}
