/*
 * Records the result of binding one web app of a deployed application under a context root, and
 * writes it as a "[web-app]" block of KEY=value lines. Every field is set by the package-private
 * constructor; only the bind flag can change later, through setBindSuccess, and write reports
 * whatever value it then holds.
 */
package oracle.j2ee.tools.deploy;

import java.io.PrintWriter;
import java.io.Writer;

public class Oc4jWebAppInfo {
    String _oc4jName = null;
    String _appName = null;
    String _webAppName = null;
    String _contextRoot = null;

    boolean _bindSuccess = false;

    Oc4jWebAppInfo(String oc4jName,
                   String appName,
                   String webAppName,
                   String contextRoot,
                   boolean bindSuccess) {

        _oc4jName = oc4jName;
        _appName = appName;
        _webAppName = webAppName;
        _contextRoot = contextRoot;
        _bindSuccess = bindSuccess;
    }

    public String getOc4jName() {
        return _oc4jName;
    }

    public String getAppName() {
        return _appName;
    }

    public String getWebAppName() {
        return _webAppName;
    }

    public String getContextRoot() {
        return _contextRoot;
    }

    public boolean boundSuccessfully() {
        return _bindSuccess;
    }

    public void setBindSuccess(boolean success) {
        _bindSuccess = success;
    }


    /**
     * Lines go to the caller's Writer, which is neither flushed nor closed here.
     */
    public void write(Writer w) {
        PrintWriter writer = new PrintWriter(w);

        writer.println("[web-app]");
        // A null field is printed as the text null, for example CMP_NAME=null.
        writer.println("CMP_NAME=" + getOc4jName());
        writer.println("APP_DEPLOYMENT_NAME=" + getAppName());
        writer.println("WEB_APP_NAME=" + getWebAppName());
        writer.println("CONTEXT_ROOT=" + getContextRoot());
        writer.println("BOUND=" + new Boolean(_bindSuccess));
        // The blank line ends the block, so several records can follow each other on one Writer.
        writer.println("");
    }

}
