/*
 * Tests that DbOc4jDeployInfo parses a deploy ini file into instances, applications and web apps,
 * and that what it writes back parses to the same contents. Each case writes text to a fresh
 * temporary file, points a new DbOc4jDeployInfo at it and expects init() to report whether the
 * file was accepted.
 */
package oracle.j2ee.tools.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbOc4jDeployInfoTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String COMPONENT =
    "[component]\nCMP_NAME=OC4J_A\nHTTP_PORT=7777\nJMS_PORT=9127\nRMI_PORT=12401\nRMIS_PORT=12701\n";
  private static final String APPLICATION =
    "[application]\nCMP_NAME=OC4J_A\nAPP_DEPLOYMENT_NAME=hello\nAPP_LOCATION=/apps/hello.ear\n";

  @Test
  public void readsTheIniFileAndWritesItBack() throws IOException
  {
    // Puts ';' comment lines and blank lines between sections. OC4J_A gets two applications, and
    // tools-web is bound through a separate [web-app] section rather than inside its
    // [application].
    DbOc4jDeployInfo info = read("; instances first\n\n" + COMPONENT +
      "JVM_OPTION=-Xmx256m\nJVM_OPTION=-Dx=y\nOC4J_OPTION=-verbosity 10\n\n" +
      "[component]\nCMP_NAME=OC4J_B\nHTTP_PORT=7778\nJMS_PORT=9128\nRMI_PORT=12402\nRMIS_PORT=12702\nDISTRIBUTED=true\n" +
      "; then the applications\n" + APPLICATION + "WEB_APP_NAME=hello-web\nCONTEXT_ROOT=/hello\n\n" +
      "[application]\nCMP_NAME=OC4J_A\nAPP_DEPLOYMENT_NAME=tools\nAPP_LOCATION=/apps/tools.ear\nDEPLOYED=true\n\n" +
      "[web-app]\nCMP_NAME=OC4J_A\nAPP_DEPLOYMENT_NAME=tools\nWEB_APP_NAME=tools-web\nCONTEXT_ROOT=/tools\nBOUND=true\n");
    assertTrue(info.init());
    checkContents(info);

    // The written text goes through a new temporary file, so the second parse takes the same path
    // as the first.
    StringWriter written = new StringWriter();
    info.write(written);
    DbOc4jDeployInfo again = read(written.toString());
    assertTrue(again.init());
    checkContents(again);
  }

  private void checkContents(DbOc4jDeployInfo info)
  {
    Oc4jInstanceInfo a = null;
    Oc4jInstanceInfo b = null;
    int count = 0;
    // Any instance not named OC4J_A lands in b, and the count check below catches a third one
    // overwriting it.
    for (Enumeration e = info.getDeployInfo(); e.hasMoreElements(); count++)
    {
      Oc4jInstanceInfo instance = (Oc4jInstanceInfo)e.nextElement();
      if (instance.getOc4jInstanceName().equals("OC4J_A"))
        a = instance;
      else
        b = instance;
    }
    assertEquals(2, count);
    assertEquals("OC4J_B", b.getOc4jInstanceName());
    assertTrue(b.hasBeenDistributed());
    assertEquals("12402", b.getRmiPort());

    assertFalse(a.hasBeenDistributed());
    assertEquals("7777 9127 12401 12701", a.getHttpPort() + " " + a.getJmsPort() + " " + a.getRmiPort() + " " + a.getRmisPort());
    // Repeated JVM_OPTION lines are joined with a space after each one, the last included.
    assertEquals("-Xmx256m -Dx=y ", a.getJvmOptions());
    assertEquals("-verbosity 10 ", a.getOc4jOptions());
    assertTrue(a.hasDeployments());
    assertTrue(a.hasBindings());

    Oc4jAppInfo hello = a.getAppInfo("hello");
    assertEquals("/apps/hello.ear", hello.getAppLocation());
    assertFalse(hello.deployedSuccessfully());
    assertEquals("/hello", hello.getWebAppInfo("hello-web").getContextRoot());
    assertFalse(hello.getWebAppInfo("hello-web").boundSuccessfully());

    Oc4jAppInfo tools = a.getAppInfo("tools");
    assertTrue(tools.deployedSuccessfully());
    assertEquals("/tools", tools.getWebAppInfo("tools-web").getContextRoot());
    assertTrue(tools.getWebAppInfo("tools-web").boundSuccessfully());
  }

  @Test
  public void rejectsAnInvalidIniFile() throws IOException
  {
    // COMPONENT plus APPLICATION alone is accepted, so each invalid text below fails for what it
    // adds or leaves out.
    assertTrue(read(COMPONENT + APPLICATION).init());

    // Each text has one flaw: a repeated HTTP_PORT, a component without CMP_NAME, an application
    // with no component, a [web-app] for an application no section declares, a WEB_APP_NAME with
    // no CONTEXT_ROOT, or an SSL_PORT key.
    String[] invalid = {
      COMPONENT + "HTTP_PORT=7778\n",
      "[component]\nHTTP_PORT=7777\nJMS_PORT=9127\nRMI_PORT=12401\nRMIS_PORT=12701\n",
      APPLICATION,
      COMPONENT + "[web-app]\nCMP_NAME=OC4J_A\nAPP_DEPLOYMENT_NAME=hello\nWEB_APP_NAME=w\nCONTEXT_ROOT=/w\n",
      COMPONENT + APPLICATION + "WEB_APP_NAME=hello-web\n",
      COMPONENT + "SSL_PORT=4443\n",
    };
    for (int i=0; i<invalid.length; i++)
      assertFalse(invalid[i], read(invalid[i]).init());
  }

  /**
   * tmp.newFile() makes a new file on each call, so one test may read several texts. The caller
   * runs init() itself.
   */
  private DbOc4jDeployInfo read(String text) throws IOException
  {
    File ini = tmp.newFile();
    Files.write(ini.toPath(), text.getBytes("UTF-8"));
    DbOc4jDeployInfo info = new DbOc4jDeployInfo();
    info.useDeployIniFile(ini.getPath());
    return info;
  }
}
