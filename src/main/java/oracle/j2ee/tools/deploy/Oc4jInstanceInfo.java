/*
 * Holds the settings and per-application deployment records of one OC4J instance, and writes them
 * out as key=value lines. The constructor and the add methods fill in ports and options,
 * addAppInfo collects Oc4jAppInfo records keyed on their application name, and write emits the
 * instance's [component] block followed by each record's own output on the same Writer. The
 * distribution and deploy-error flags are plain state that callers set and read back unchanged.
 */
package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Oc4jInstanceInfo {
    private String _instanceName = null;
    private String _httpPort = null;
    private String _jmsPort = null;
    private String _rmiPort = null;
    private String _rmisPort = null;
    private boolean _hasBeenDistributed = false;
    private boolean _deployErrors = false;
    private boolean _hasDeployments = false;

    private Vector _jvmOptions = new Vector();
    private Vector _oc4jOptions = new Vector();

    /**
     * Maps each application name to its Oc4jAppInfo; because this is a Hashtable, hasBindings and
     * write iterate in no set order, and a null name is rejected.
     */
    private Hashtable _appDeplInfo = new Hashtable();


    public Oc4jInstanceInfo(String instanceName,
                            String httpPort,
                            String jmsPort,
                            String rmiPort,
                            String rmisPort,
                            boolean hasBeenDistributed) {

        _instanceName = instanceName;
        _httpPort = httpPort;
        _jmsPort = jmsPort;
        _rmiPort = rmiPort;
        _rmisPort = rmisPort;
        _hasBeenDistributed = hasBeenDistributed;
    }

    public void addAppInfo(Oc4jAppInfo appInfo) {
        // A second record with the same application name replaces the first.
        _appDeplInfo.put(appInfo.getAppName(), appInfo);

        // The flag turns true once any added record reports that it did not deploy successfully,
        // and nothing in this class clears it.
        if (! appInfo.deployedSuccessfully())
            _hasDeployments = true;
    }

    public Oc4jAppInfo getAppInfo(String name) {
        return (Oc4jAppInfo)_appDeplInfo.get(name);
    }

    public boolean hasDeployments() {
        return _hasDeployments;
    }

    /**
     * Scans the records and stops at the first one that has bindings; with no records it returns
     * false.
     */
    public boolean hasBindings() {
        Iterator i = getAllAppInfo();
        Oc4jAppInfo info;

        while (i.hasNext()) {
            info = (Oc4jAppInfo)i.next();

            if (info.hasBindings())
                return true;
        }

        return false;
    }

    public Iterator getAllAppInfo() {
        return _appDeplInfo.values().iterator();
    }

    public String getOc4jInstanceName() {
        return _instanceName;
    }

    public String getHttpPort() {
        return _httpPort;
    }

    public String getJmsPort() {
        return _jmsPort;
    }

    public String getRmiPort() {
        return _rmiPort;
    }

    public String getRmisPort() {
        return _rmisPort;
    }

    /**
     * Joins the options in insertion order, each followed by a space, so "-Xmx512m" and "-server"
     * give "-Xmx512m -server "; an empty list gives an empty string.
     */
    public String getJvmOptions() {
        String options = new String();

        Enumeration e = _jvmOptions.elements();

        while (e.hasMoreElements())
            options = options + e.nextElement() + " ";
        return options;
    }

    public String getOc4jOptions() {
        String options = new String();

        Enumeration e = _oc4jOptions.elements();

        while (e.hasMoreElements())
            options = options + e.nextElement() + " ";

        return options;
    }

    public void addJvmOption(String jvmOpt) {
        _jvmOptions.add(jvmOpt);
    }

    public void addOc4jOption(String oc4jOpt) {
        _oc4jOptions.add(oc4jOpt);
    }

    public void addJvmOptions(Collection c) {
        _jvmOptions.addAll(c);
    }

    public void addOc4jOptions(Collection c) {
        _oc4jOptions.addAll(c);
    }

    public void setDistributed(boolean hasBeenDistributed) {
        _hasBeenDistributed = hasBeenDistributed;
    }

    public boolean hasBeenDistributed() {
        return _hasBeenDistributed;
    }

    public void setDeployErrors(boolean errs) {
        _deployErrors = errs;
    }

    public boolean getDeployErrors() {
        return _deployErrors;
    }

    public void write(Writer w) {
        PrintWriter writer = new PrintWriter(w);
        Enumeration e;

        // Each value becomes one KEY=value line: a null port prints as "null", DISTRIBUTED prints
        // as true or false, and each option gets its own repeated line.
        writer.println("[component]");
        writer.println("CMP_NAME=" + getOc4jInstanceName());
        writer.println("HTTP_PORT=" + getHttpPort());
        writer.println("JMS_PORT=" + getJmsPort());
        writer.println("RMI_PORT=" + getRmiPort());
        writer.println("RMIS_PORT=" + getRmisPort());
        writer.println("DISTRIBUTED=" + new Boolean(_hasBeenDistributed));

        e = _jvmOptions.elements();
        
        while(e.hasMoreElements())
            writer.println("JVM_OPTION=" + e.nextElement());

        e = _oc4jOptions.elements();

        while (e.hasMoreElements())
            writer.println("OC4J_OPTION=" + e.nextElement());

        // A blank line ends the instance block before the application records are appended to the
        // same underlying Writer.
        writer.println("");

        Iterator it = getAllAppInfo();

        while (it.hasNext())
            ((Oc4jAppInfo)it.next()).write(w);
    }
}
