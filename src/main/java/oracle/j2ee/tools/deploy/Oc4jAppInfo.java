/*
 * Records one application's deployment to a named OC4J instance and collects each web app's
 * result, keyed by web app name. It writes everything as an "[application]" block of key=value
 * lines, followed by each web app's own output; web app results must be added before write to
 * appear.
 */
package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Oc4jAppInfo holds information about an application to deploy to
 * an OC4J instance.  Each application has a deployment name
 * and location, and an oc4j instance to which it belongs.
 */

public class Oc4jAppInfo
{
  private String _oc4jName;
  private String _appName;
  private String _appLocation;
  private boolean _deploySuccess;

  private boolean _hasBindings = false;
  /**
   * Maps web app name to Oc4jWebAppInfo.
   */
  private Hashtable _webAppInfo;

  Oc4jAppInfo(String oc4jName, String appName, String appLocation,
              boolean deploySuccess)
  {
    _webAppInfo = new Hashtable();
    _oc4jName = oc4jName;
    _appName = appName;
    _appLocation = appLocation;
    _deploySuccess = deploySuccess;
  }

  public String getOc4jName() { return(_oc4jName); }

  public String getAppName() { return(_appName); }

  public String getAppLocation() { return(_appLocation); }

  public boolean hasBindings() { return(_hasBindings); }

  public boolean deployedSuccessfully() { return(_deploySuccess); }

  public void setDeploySuccess(boolean success) { _deploySuccess = success; }

  public void addWebAppInfo(Oc4jWebAppInfo oc4jWebAppInfo)
  {
    // A repeated name replaces the earlier entry, and a null name throws, since Hashtable rejects
    // null keys.
    _webAppInfo.put(oc4jWebAppInfo.getWebAppName(), oc4jWebAppInfo);
    // _hasBindings becomes true once any added web app reports it did not bind successfully, and
    // nothing resets it.
    if (! oc4jWebAppInfo.boundSuccessfully())
      _hasBindings = true;
  }

  public Oc4jWebAppInfo getWebAppInfo(String webAppName)
  {
    // Returns null when no web app of that name was added.
    return((Oc4jWebAppInfo)_webAppInfo.get(webAppName));
  }

  public Iterator getAllWebAppInfo()
  {
    return(_webAppInfo.values().iterator());
  }

  public void write(Writer writer)
  {
    PrintWriter pWriter = new PrintWriter(writer);
    pWriter.println("[application]");
    pWriter.println("CMP_NAME="+getOc4jName());
    pWriter.println("APP_DEPLOYMENT_NAME="+getAppName());
    pWriter.println("APP_LOCATION="+getAppLocation());
    pWriter.println("DEPLOYED="+new Boolean(_deploySuccess));
    pWriter.println("");
    Iterator webAppInfos = getAllWebAppInfo();
    // Hashtable iteration order is unspecified, so web app blocks may come out in any order.
    while (webAppInfos.hasNext())
    {
      ((Oc4jWebAppInfo)webAppInfos.next()).write(writer);
    }
  }
}
