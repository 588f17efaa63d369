package oracle.j2ee.tools.deploy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;
import oracle.security.jazn.JAZNConfig;
import oracle.security.jazn.realm.Realm;
import oracle.security.jazn.realm.RealmUser;
import oracle.security.jazn.spi.xml.XMLRealmUser;

/**
 *
 * This class deploys OC4J applications to one or more OC4J instances whose
 * configuration has been specified in a Deploy Db Ini File (deploy_db.ini).
 * After creation of the OC4J instances, if a nodelist is provided, the
 * directory tree that is created by this program for each instance is copied
 * to the other nodes, either directly when a shared file system is detected
 * or through cluster commands otherwise.
 * The results are written back to the deploy_db.ini file, after the original
 * file has been renamed to a backup file.
 */

public class DbOc4jDeploy
{
  /**
   * The following constants are commandline flags
   */
  private static final int ORACLE_HOME = 1;
  private static final int JDK_HOME = 2;
  private static final int INIFILE = 3;
  private static final int NODELIST = 4;
  private static final int LOCALNODE = 5;
  private static final int PASSWORD = 6;
  private static final int DEBUG = 7;
  private static final int HELP = 8;

  /**
   * The following constants are return values
   */
  private static final int INVALID_USAGE = 1;
  private static final int BAD_INIFILE = 2;
  private static final int CREATE_FAILED = 3;
  private static final int STARTUP_FAILED = 4;
  private static final int DEPLOY_FAILED = 5;
  private static final int BIND_FAILED = 6;
  private static final int SHUTDOWN_FAILED = 7;
  private static final int IO_ERROR = 8;
  private static final int CLUSTER_ERROR = 9;

  private static final String HTTP_PORT_VARNAME  = "%s_oc4jWebsitePort%";
  private static final String RMI_PORT_VARNAME   = "%s_oc4jRmiPort%";
  private static final String RMIS_PORT_VARNAME  = "%s_oc4jRmisPort%";
  private static final String JMS_PORT_VARNAME   = "%s_oc4jJmsPort%";

  private static final String ORACLE_HOME_VARNAME   = "${oracle.home}";

  private static final String HTTP_TEMPLATE_FILENAME = "http-web-site.xml.sbs";
  private static final String RMI_TEMPLATE_FILENAME = "rmi.xml.sbs";
  private static final String RMI_FILENAME = "rmi.xml";
  private static final String JMS_TEMPLATE_FILENAME = "jms.xml.sbs";
  private static final String SYSTEM_APP_FILENAME = "system-application.xml.sbs";

  private static final String TEMPLATE_JAR_NAME = "template_db.jar";

  private static final String DEBUG_PREFIX = "#### DEBUG ";
  private static final String DEFAULT_DEPLOY_INI = "oc4j" + File.separator + "j2ee" + File.separator + "deploy_db.ini";

  /**
   *  The Oracle Home of the target installation
   */
  private String oracleHomeDir = null;
	/**
	*  The J2EE Home of the target installation; always the %ORACLE_HOME%/oc4j/j2ee/home dir
	*/
  private String j2eeHomeDir = null;

  /**
   * The JDK Home of the target installation
   */
  private String jdkHomeDir = null;

  /**
   * The name of the deploy db ( deploy_db.ini ) file with the information of applications to be deployed
   */
  private String iniFileName = null;

  /**
   * The list of nodes at which the instances are to be deployed
   */
  private String[] allNodesList = null;

  /**
   * The list of remote nodes
   */
  private String[] remoteNodesList = null;

  /**
   * The name of the local node
   */
  private String localNode;

  /**
   * The OC4J admin user name
   */
  private String adminUser = "oc4jadmin";

  /**
   * The password for the admin user; it must be given with '-password'
   */
  private String password = null;

  /**
   * Controls amount of deubgging info that is output
   */
  private boolean debug = false;

  private Method executeMethod = null;

  /**
   * Stores information about the OC4J instances being accessed
   */
  private DbOc4jDeployInfo deployInfo = null;

  /**
   * The entry point
   */
  public static void main(String[] args)
  {
    // The return value of deploy becomes the process exit code: 0 when everything succeeded,
    // otherwise one of the return-value constants above.
    System.exit(new DbOc4jDeploy().deploy(args));
  }

  /**
   * Deploys the OC4J instances
   */
  public int deploy(String[] args)
  {
    // The status is set during the run and never reset. CREATE_FAILED, STARTUP_FAILED,
    // DEPLOY_FAILED and IO_ERROR overwrite it unconditionally. BIND_FAILED, SHUTDOWN_FAILED and
    // CLUSTER_ERROR are only set while it is still 0, so they never hide an earlier failure.
    int returnValue = 0;

    // parse the commandline for arguments
    for (int i=0; i< args.length; i++ )
    {
      // parseCommandLineFlag returns 0 for anything it does not recognise, and no case matches 0,
      // so such an argument ends parsing with INVALID_USAGE.
      switch (parseCommandLineFlag(args[i]))
      {

        case ORACLE_HOME:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-oraclehome' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          oracleHomeDir = args[i];

          // make sure we have a trailing path separator
          if (!oracleHomeDir.endsWith(File.separator))
            oracleHomeDir = oracleHomeDir + File.separator;

          break;

        case JDK_HOME:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-jdkhome' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          jdkHomeDir = args[i];

          // make sure we have a trailing path separator
          if (!jdkHomeDir.endsWith(File.separator))
            jdkHomeDir = jdkHomeDir + File.separator;

          break;

        case INIFILE:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-inifile' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          iniFileName = args[i];
          break;

        case NODELIST:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-nodelist' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          // StringTokenizer skips empty tokens, so "a,,b," yields the two nodes "a" and "b".
          StringTokenizer st = new StringTokenizer(args[i], ",");
          allNodesList = new String[st.countTokens()];

          for (int j=0; j<allNodesList.length; j++)
            allNodesList[j] = st.nextToken();

          break;

        case LOCALNODE:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-localnode' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          localNode=args[i];
          break;

        case PASSWORD:
          i++;

          if (i==args.length) {
            System.out.println("\nERROR: Option '-password' requires an argument.");
            usage();
            return INVALID_USAGE;
          }

          password = args[i];
          break;

        case DEBUG:
          debug=true;
          break;

        case HELP:
          usage();
          return INVALID_USAGE;

        default:
          return INVALID_USAGE;
      }
    }

    // ORACLE_HOME must be specified
    if (oracleHomeDir == null)
    {
      System.out.println("\nERROR:  Option '-oraclehome' was not specified.");
      usage();
      return INVALID_USAGE;
    }

    // The admin password must be specified
    if (password == null)
    {
      System.out.println("\nERROR:  Option '-password' was not specified.");
      usage();
      return INVALID_USAGE;
    }

    // If a nodelist is specified, make sure we have a local node that is included in that list
    if (allNodesList != null)
    {
      if (localNode == null)
      {
        System.out.println("\nERROR:  The local node name must be specified with the '-localnode' flag when the '-nodelist' option is used.");
        usage();
        return INVALID_USAGE;
      }

      int localIndex = -1;

      // Only the first occurrence of the local node is found; any later duplicate of it stays in
      // the remote list.
      for (int i=0; i<allNodesList.length; i++)
      {
        if (allNodesList[i].equals(localNode))
        {
          localIndex = i;
          break;
        }
      }
      if (localIndex == -1)
      {
        System.out.println("\nERROR:  The name denoted by the '-localnode' option must be included in the list of nodes specified by the '-nodelist' option.");
        usage();
        return INVALID_USAGE;
      }

      // Populate remoteNodesList
      remoteNodesList = new String[allNodesList.length - 1];
      for (int i=0; i<remoteNodesList.length; i++)
      {
        if (i < localIndex)
          remoteNodesList[i] = allNodesList[i];
        else
          remoteNodesList[i] = allNodesList[i+1];
      }
    }

    // If a JDK home was not specified, assume we're using the embedded JDK
    if (jdkHomeDir == null)
      jdkHomeDir = oracleHomeDir + "jdk" + File.separator;

    // Determine the J2EE Home directory for use with the OC4J instances
    j2eeHomeDir = oracleHomeDir + "oc4j" + File.separator + "j2ee" + File.separator + "home" + File.separator;


    // Get the  iniFileName if it was not specified
    if (iniFileName == null)
      iniFileName = oracleHomeDir + DEFAULT_DEPLOY_INI;

    // Initialize the DbOc4jDeployInfo class
    deployInfo = new DbOc4jDeployInfo();
    deployInfo.useDeployIniFile(iniFileName);

    // init failing stops the run before any directory is created or the ini file is backed up.
    if (!deployInfo.init())
    {
      // errors have been output already
      System.out.println("\nNo valid applications to deploy - exiting\n");
      return BAD_INIFILE;
    }

    // If a nodelist was specified, check if there is a shared file system
    boolean isShared = false;
    if (allNodesList != null)
    {
      try
      {
        // The test covers the oc4j/j2ee directory on every listed node, local node included. That
        // directory is where instance directories are created and copied.
        isShared = Cluster.isSharedPath(oracleHomeDir + "oc4j" + File.separator + "j2ee", allNodesList);
        if (isShared)
          System.out.println("Detected a shared file system.");
      }
      catch (InvalidNodeListException e)
      {
        System.out.flush();
        System.out.println("ERROR: caught exception testing for shared drive:");
        e.printStackTrace();
        return CLUSTER_ERROR;
      }
      catch (SharedDeviceException e)
      {
        System.out.flush();
        System.out.println("ERROR: caught exception testing for shared drive:");
        e.printStackTrace();
        return CLUSTER_ERROR;
      }
    }

    boolean isWindows = System.getProperty("os.name", "").toUpperCase().indexOf("WIN") != -1;
    String tmpDir = System.getProperty("java.io.tmpdir", "");

    // For all of the instances that need to be created, unjar the template directory, set the deployment ports,
    // start the instance and deploy all of the applications. Then stop the instance.
    // If a nodelist exists, propagate the instances to the remote nodes at this time.
    boolean doPropagation = false;
    ClusterCmd cc = null;
    Enumeration instances = deployInfo.getDeployInfo();
    while (instances.hasMoreElements())
    {
      Oc4jInstanceInfo oc4jInstance = (Oc4jInstanceInfo)instances.nextElement();

      // Instances already distributed in an earlier run are skipped. Because results are written
      // back to the ini file, rerunning resumes with the instances that did not finish.
      if (oc4jInstance.hasBeenDistributed())
        continue;

      // get the name of the OC4J instance
      String instanceName = oc4jInstance.getOc4jInstanceName();
      // instance has not yet been created and added to the ofs, so look for the directory
      String instanceDir = oracleHomeDir + "oc4j" + File.separator + "j2ee" + File.separator + instanceName;
      String instanceDirName = instanceDir + File.separator;
      File instanceDirFile = new File(instanceDirName);
      // An existing directory is reused as is: the template is not unjarred again, ports are not
      // substituted and the admin user is not changed. The instance is still started and deployed
      // to. A directory left behind by a failed creation is treated the same way on the next run.
      if (instanceDirFile.exists())
      {
        System.out.println("OC4J instance '" + instanceName + "' already exists.");
      }
      // create the new instance; unjar template jarfile and set ports using values from the ini file
      else
      {
        System.out.print("Creating OC4J instance '" + instanceName + "'...");

        // mkdir creates only the last level, so the oc4j/j2ee directory must already exist under
        // the Oracle home.
        if (!instanceDirFile.mkdir())
        {
          System.out.flush();
          System.out.println("\nERROR: Could not create directory " + instanceDirName);
          returnValue = CREATE_FAILED;
          continue;
        }

        try
        {
          if (!unjarTemplateJarfile(instanceDirName))
          {
            // Function returns true or throws an exception; this code is unreachable
            returnValue = CREATE_FAILED;
            continue;
          }

        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("\nERROR unjarring template jarfile:");
          e.printStackTrace();

          returnValue = CREATE_FAILED;
          continue;
        }

        // Make a call to a fn that will replace values of the HTTP_PORT_VARNAME, RMI_PORT_VARNAME,
        // RMIS_PORT_VARNAME, JMS_PORT_VARNAME for each of the <template-name>.xml.sbs files that
        // was just unjarred.  Outputted files will have no variables to put into .sbs files, but
        // will get the right ports in them
        try
        {
          // The && chain stops at the first false. The order matters. The RMI call turns
          // rmi.xml.sbs into rmi.xml, and the RMIS call then edits that rmi.xml in place, because
          // its name has no ".sbs". Swapping them would make the RMIS call run before rmi.xml
          // exists. The Oracle home value inserted here ends with a separator.
          if (!(insertVarIntoFile(HTTP_PORT_VARNAME, oc4jInstance.getHttpPort(), instanceDirName + "config" + File.separator + HTTP_TEMPLATE_FILENAME) &&
                insertVarIntoFile(RMI_PORT_VARNAME, oc4jInstance.getRmiPort(), instanceDirName + "config" + File.separator + RMI_TEMPLATE_FILENAME) &&
                insertVarIntoFile(RMIS_PORT_VARNAME, oc4jInstance.getRmisPort(), instanceDirName + "config" + File.separator + RMI_FILENAME) &&
                insertVarIntoFile(JMS_PORT_VARNAME, oc4jInstance.getJmsPort(), instanceDirName + "config" + File.separator + JMS_TEMPLATE_FILENAME) &&
                insertVarIntoFile(ORACLE_HOME_VARNAME, oracleHomeDir, instanceDirName + "config" + File.separator + SYSTEM_APP_FILENAME)))
          {
            // Function returns true or throws an exception; this code is unreachable
            System.out.flush();
            System.out.println("\nERROR: could not instantiate port info in config files");
            returnValue = CREATE_FAILED;
            continue;
          }
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("\nERROR instantiating port info in config files:");
          e.printStackTrace();

          returnValue = CREATE_FAILED;
          continue;
        }

        // Set the activation status for the default administration user to true
        try
        {
          String jaznFilename = instanceDir +
                                File.separator + "config" + File.separator + "jazn.xml";

          JAZNConfig jc = new JAZNConfig(jaznFilename);

          Realm realm = jc.getRealmManager().getRealm(jc.getDefaultRealm());
          if(realm == null)
          {
            System.out.flush();
            System.out.println("\nERROR: could not find default realm to activate default admin user");
            returnValue = CREATE_FAILED;
            continue;
          }

          RealmUser rusr = realm.getUserManager().getAdminUser();
          if(rusr == null)
          {
            System.out.flush();
            System.out.println("\nERROR: default admin user not found in default realm");
            returnValue = CREATE_FAILED;
            continue;
          }

          // The cast assumes the realm is backed by the XML provider; any other user type throws
          // ClassCastException, which the catch below reports as CREATE_FAILED.
          XMLRealmUser xmluser = (XMLRealmUser)rusr;
          // The password is set and the user saved only when the admin user is deactivated; an
          // active user keeps its existing credentials.
          if(xmluser.isDeactivated())
          {

            xmluser.setCredentialsNoCheck(password);
            xmluser.setDeactivated(false);
            jc.getJAZNProvider().persist();
          }
        }
        catch (Exception e) {
          System.out.flush();
          System.out.println("\nERROR: Caught exception activating default admin user:");

          e.printStackTrace();

          returnValue = CREATE_FAILED;
          continue;
        }

        System.out.println("done.");
      }

      // Do not startup and deploy anything if it will not be used
      if ( !(oc4jInstance.hasDeployments() || oc4jInstance.hasBindings()) )
        continue;

      String oc4jOpts = oc4jInstance.getJvmOptions();
      String oc4jAppOpts = oc4jInstance.getOc4jOptions();
      // This string is only printed in debug mode. The process is started from oc4jArgs, which
      // splits both option strings on whitespace, so an option value containing spaces becomes
      // several arguments. The concatenation here assumes both option strings end with a space.
      String oc4jCmd =  jdkHomeDir + "bin" + File.separator + "java " + oc4jOpts + "-jar " + j2eeHomeDir + "oc4j.jar " +
                        oc4jAppOpts + "-config " + instanceDirName + "config" + File.separator + "server.xml";
      Vector oc4jArgs = new Vector(Collections.list(new StringTokenizer(oc4jOpts)));
      oc4jArgs.add(0, jdkHomeDir + "bin" + File.separator + "java");
      oc4jArgs.add("-jar");
      oc4jArgs.add(j2eeHomeDir + "oc4j.jar");
      oc4jArgs.addAll(Collections.list(new StringTokenizer(oc4jAppOpts)));
      oc4jArgs.add("-config");
      oc4jArgs.add(instanceDirName + "config" + File.separator + "server.xml");

      // All admin commands for this instance go over ORMI to localhost on the instance's RMI port.
      String urlSpec = "ormi://localhost:" + oc4jInstance.getRmiPort();

      // Start the OC4J instance
      boolean oc4jStarted = false;
      Process oc4jProc = null;
      BufferedReader oc4jOut;
      BufferedReader oc4jErr;
      ThreadInterrupter ti = null;
      StreamEater oc4jSucker = null;
      StreamEater oc4jErrSucker = null;
      try
      {
      try
      {
        if (debug)
        {
          System.out.println("\n" + DEBUG_PREFIX + "Start command = \n" +
                             DEBUG_PREFIX + oc4jCmd + "\n");
          System.out.println("Starting OC4J instance '" + instanceName + "'.");
        }
        else
          System.out.print("Starting OC4J instance '" + instanceName + "'...");

        // timeouts will be implemented using the ThreadInterrupter class, which
        // interrupts the passed in thread after specified number of seconds
        // an initial timeout of two minutes for process to start; as reading its output can't be
        // interrupted, the process is destroyed instead, which ends the output
        oc4jProc = Runtime.getRuntime().exec((String[])oc4jArgs.toArray(new String[0]));
        oc4jOut = new BufferedReader(new InputStreamReader(oc4jProc.getInputStream()));
        ti = new ThreadInterrupter(oc4jProc, 120);
        ti.start();

        // Read from stderr in separate thread.  If !isDebug, then we discard the data;
        // if isDebug, send it to System.out and prefix it with a message
        oc4jErr = new BufferedReader(new InputStreamReader(oc4jProc.getErrorStream()));
        String errPrefix = "##-"+instanceName+" Error Output-##";
        if (debug)
        {
          System.out.println("");
          oc4jErrSucker = new StreamEater(oc4jErr, System.out, errPrefix);
        }
        else
          oc4jErrSucker = new StreamEater(oc4jErr);
        oc4jErrSucker.start();

        String line = null;
        // Wait until OC4J writes "initialized"
        String initialize = "initialized";
        String prefix = "##-"+instanceName+" Output-##";
        // Startup is detected by the first stdout line containing "initialized" anywhere in it.
        while (( oc4jStarted == false ) && (( line = oc4jOut.readLine()) != null) )
        {
          // if isDebug, then output all data we receive
          if (debug)
          {
            System.out.println(prefix+line);
          }

          // if we have succeeded in starting OC4J, break out of this loop
          if (line.indexOf(initialize) != -1)
          {
            oc4jStarted = true;
            System.out.println("done.");
          }

        }
        // Interrupting the sleeping interrupter cancels the startup timeout; its run method
        // returns without destroying the process.
        ti.interrupt();
        if (!oc4jStarted)
        {
          if (debug)
            System.out.println("Startup of '" + instanceName + "' FAILED!");
          else
            System.out.println("FAILED!");
        }

        // Spawn a thread that sends oc4jOut to System.out if
        // in debug mode, otherwise just discard the data
        if (debug)
          oc4jSucker = new StreamEater(oc4jOut, System.out, prefix);
        else
          oc4jSucker = new StreamEater(oc4jOut);
        oc4jSucker.start();

      }
      catch(InterruptedIOException e)
      {
        System.out.println("FAILED! - timed out");
        continue;
      }
      catch(Exception e)
      {
        System.out.flush();
        System.out.println("\nERROR starting OC4J instance:");
        e.printStackTrace();

        returnValue = STARTUP_FAILED;
        continue;
      }
      finally
      {
        // A continue inside finally discards any pending exception. This branch runs for every
        // startup failure, including the timeout and exception paths above. It marks the instance
        // as having errors, overwrites the status with STARTUP_FAILED, and still passes through
        // the outer finally, which destroys the process.
        if (!oc4jStarted)
        {
          oc4jInstance.setDeployErrors(true);

          returnValue = STARTUP_FAILED;

          continue;
        }
      }

      // Deploy all applications in this instance
      Iterator applications = oc4jInstance.getAllAppInfo();
      while (applications.hasNext())
      {
        Oc4jAppInfo appInfo = (Oc4jAppInfo)applications.next();

        // get the name of the application
        String appName = appInfo.getAppName();

        // Don't redeploy the application, if it has already been deployed successfully
        if (!appInfo.deployedSuccessfully())
        {
	    String[] deployArgs = { urlSpec, adminUser, password, "-deploy", "-file", appInfo.getAppLocation(),
                                "-deploymentName", appName };

            String deployCmd = jdkHomeDir + "bin" + File.separator + "java -jar " + j2eeHomeDir +
                                     "admin.jar " + urlSpec + " " +
                                     adminUser + " <admin_password> -deploy -file " +
                                     appInfo.getAppLocation() + " -deploymentName " + appName;
            System.out.println("Deploying app '" + appName + "' to OC4J instance '" + instanceName + "'...");

        if (debug)
          System.out.println("\n" + DEBUG_PREFIX + "Deployment command = \n" + DEBUG_PREFIX + deployCmd);

        // Deploy the application
        try
        {
          // The String[] is wrapped in an Object[] so that invoke passes it as the single argument
          // of the static executeCommand, rather than spreading it as varargs. A missing admin
          // class or method also lands in the catch below.
          getExecuteMethod().invoke(null, new Object[] {deployArgs});
          System.out.println("Application '" + appName + "' deployed successfully.");
          appInfo.setDeploySuccess(true);
        }
        catch (Throwable e)
        {
          System.out.flush();
          System.out.println("ERROR: Caught exception while deploying '" + appName + "' to '" + instanceName + "':");
          e.printStackTrace();
          oc4jInstance.setDeployErrors(true);
          returnValue = DEPLOY_FAILED;
          // Skipping to the next application also skips binding this application's web apps.
          continue;
        }
        }

        // bind all of the WebApps at this time
        Iterator webapps = appInfo.getAllWebAppInfo();
        while (webapps.hasNext())
        {
          Oc4jWebAppInfo webApp = (Oc4jWebAppInfo)webapps.next();

          // If we have already bound succesfully, continue
          if (webApp.boundSuccessfully())
            continue;

          String webAppName = webApp.getWebAppName();
          String contextRoot = webApp.getContextRoot();

          String[] bindArgs = { urlSpec, adminUser, password, "-bindWebApp", appName, webAppName,
                                "http-web-site", contextRoot };

          String bindCmd = jdkHomeDir + "bin" + File.separator + "java -jar " + j2eeHomeDir +
                         "admin.jar " + urlSpec + " " + adminUser + " <admin_password> -bindWebApp " +
                         appName + " " + webAppName + " http-web-site " + contextRoot;
          System.out.println("Binding web app '" + webAppName + "' to http-web-site' for application '" + appName + "' in OC4J instance '" + instanceName + "'");

          if (debug)
            System.out.println("\n" + DEBUG_PREFIX + "Bindwebapp command = \n" + DEBUG_PREFIX + bindCmd);

          // Bind each Webapp
          try
          {
            getExecuteMethod().invoke(null, new Object[] {bindArgs});
            System.out.println("Web app '" + webAppName + "' bound successfully.");
            webApp.setBindSuccess(true);
          }
          catch (Throwable e)
          {
            System.out.flush();
            System.out.println("ERROR: Caught exception while binding web app '" + webAppName + "' to http-web-site:");
            e.printStackTrace();
            oc4jInstance.setDeployErrors(true);
            if (returnValue == 0) returnValue = BIND_FAILED;
            continue;
          }

        }
      }
      }

      // stop the OC4J instance now
      finally
      {
        if (oc4jStarted)
        {
        String[] shutDownArgs = { urlSpec, adminUser, password, "-shutdown" };


        System.out.println("Stopping OC4J instance '" + instanceName + "'...");
        if (debug)
        {
          System.out.print("\n"+DEBUG_PREFIX + "Stop arguments = \n" + DEBUG_PREFIX);
          for (int i=0; i<shutDownArgs.length; i++)
            System.out.print((i == 2 ? "<admin_password>" : shutDownArgs[i]) + " ");
          System.out.print("\n...");
        }

        boolean hasStopped = false;
        try
        {
          // The shutdown command only asks the server to stop. The wait below gives it 60 seconds;
          // after that the interrupter interrupts this thread and waitFor throws
          // InterruptedException.
          getExecuteMethod().invoke(null, new Object[] {shutDownArgs});

          // Now we wait until either oc4jProc exits or the ThreadInterrupter thread interrupts the main thread,
          // which causes waitFor to throw an InterruptedException

          // try to shut it down nicely via stop
          ti = new ThreadInterrupter(Thread.currentThread(), 60);
          ti.start();

          try
          {
              oc4jProc.waitFor();
              // Cancels the 60-second timer once the process has exited.
              ti.interrupt();
              hasStopped = true;
            System.out.println("OC4J instance '" + instanceName + "' was stopped successfully.\n");
          }
          catch (InterruptedException e)
          {
            System.out.println("Timed out waiting for OC4J instance '" + instanceName + "' to shut down.");
          }
        }
        catch (Throwable e)
        {
          if (returnValue == 0) returnValue = SHUTDOWN_FAILED;
          System.out.flush();
          System.out.println("ERROR: Caught exception while attempting to stop OC4J instance '" + instanceName + "':");
          e.printStackTrace();
        }

        // If it did not shutdown nicely, then kill it
        if (!hasStopped)
        {
          System.out.println("Attempting to terminate the '" + instanceName + "' OC4J process forcefully.");

          // Forced termination gets another 60-second wait before it is reported as failed.
          oc4jProc.destroy();
          try
          {
            ti = new ThreadInterrupter(Thread.currentThread(), 60);
            ti.start();
            oc4jProc.waitFor();
            ti.interrupt();
            System.out.println("The '" + instanceName + "' OC4J instance was terminated successfuly.");
          }
          catch (InterruptedException e)
          {
            System.out.flush();
            System.out.println("ERROR:  Could not terminate the '" + instanceName + "' OC4J instance.");
            if (returnValue == 0) returnValue = SHUTDOWN_FAILED;
          }
        }
        }
        else if (oc4jProc != null)
          oc4jProc.destroy();

        // if !debug, then we manually terminate these threads
        if ((oc4jErrSucker!=null) && (!debug))
          oc4jErrSucker.close();

        if ((oc4jSucker!=null) && (!debug))
          oc4jSucker.close();
      }

      // If there are no errors, and a nodelist has been passed in, distribute
      // this instance to it
      if (!oc4jInstance.getDeployErrors() && (allNodesList != null))
      {
        boolean instanceDistributedSuccessfully = true;
        byte[] dataBlock = null;

        // If there is a network file system and a nodelist was specified,
        if (isShared)
        {
          for (int i=0; i<remoteNodesList.length; i++)
          {
            System.out.println("Propagating instance to node '" + remoteNodesList[i] + "'.");

            // First create the instance directory for the new instance
            String remoteInstanceDirName = instanceDir + "_" + remoteNodesList[i] + File.separator;
            File newDir = new File(remoteInstanceDirName);

            if (!newDir.mkdir())
            {
              System.out.flush();
              System.out.println("ERROR: Could not create directory " + remoteInstanceDirName + " for OC4J instance '" +
                                 instanceName + "' on node '" + remoteNodesList[i] + "'.");
              instanceDistributedSuccessfully = false;
              continue;
            }

            // Second copy all files from oc4j_instance_dir to remote_instance_dir
            if (dataBlock == null)
              dataBlock = new byte[4096];

            if (!copyDirContents(instanceDirFile, newDir, dataBlock))
            {
              instanceDistributedSuccessfully = false;
              continue;
            }
          }
        }
        else
        {
          try {
            System.out.println("Propagating instance to nodes in nodelist.");
            cc = new ClusterCmd();

            // On Windows the directory is created and then filled; elsewhere the files are sent by
            // tar through the temp directory. Both Windows calls run even if the first returns
            // false.
            if (isWindows)
            {
              if (!cc.createDirInNodes(remoteNodesList, instanceDirName))
              {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.createDirInNodes() returned false.");
                instanceDistributedSuccessfully = false;

                if (returnValue == 0) returnValue = CLUSTER_ERROR;
              }
              if (!cc.copyDirContentsToNodes(remoteNodesList, instanceDirName))
              {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.copyDirContentsToNodes() returned false.");
                instanceDistributedSuccessfully = false;

                if (returnValue == 0) returnValue = CLUSTER_ERROR;
              }
            }
            else
            {
                if (!cc.copyFilesByTar(remoteNodesList, instanceDirName, tmpDir))
                {
                System.out.flush();
                System.out.println("ERROR - ClusterCmd.copyFilesByTar() returned false.");
                instanceDistributedSuccessfully = false;

                if (returnValue == 0) returnValue = CLUSTER_ERROR;
              }
            }
            // This is set whenever the cluster calls completed without an exception, even if they
            // returned false. The shared-file-system path never sets it. cc is kept for the
            // oc4j_applications copy after the loop.
            doPropagation = true;
          }
          catch (ClusterException e)
          {
            System.out.flush();
            System.out.println("\nERROR: Caught ClusterException while copying files:");
            e.printStackTrace();
            instanceDistributedSuccessfully = false;

            if (returnValue == 0) returnValue = CLUSTER_ERROR;
          }
        }
        // Recording false leaves the instance eligible for another attempt on a later run.
        oc4jInstance.setDistributed(instanceDistributedSuccessfully);
      }
    }

    // If we need to do a propagation, copy application files that target all remote nodes
    if (doPropagation)
    {
        System.out.print("Propagating j2ee/oc4j_applications files...");
        String oc4jApplicationsDirName = oracleHomeDir + "oc4j" + File.separator + "j2ee" + File.separator +
                                       "oc4j_applications" + File.separator;
        try
        {
          boolean didSucceed = true;
        if (isWindows)
        {
          // The result of createDirInNodes is ignored here; only the copy result decides success.
          cc.createDirInNodes(remoteNodesList, oc4jApplicationsDirName);
          didSucceed = cc.copyDirContentsToNodes(remoteNodesList, oc4jApplicationsDirName);
        }
        else
          didSucceed = cc.copyFilesByTar(remoteNodesList, oc4jApplicationsDirName, tmpDir);

        if (!didSucceed)
        {
          System.out.println("FAILED!");
          if (returnValue == 0) returnValue = CLUSTER_ERROR;
        }
        else
          System.out.println("done.");
        }
        catch (ClusterException e)
        {
          System.out.flush();
          System.out.println("\nERROR: Caught ClusterException while propagating j2ee/application dir:");
          e.printStackTrace();
          if (returnValue == 0) returnValue = CLUSTER_ERROR;
        }
    }

    // Rename the ini file to a backup file
    boolean didRename = false;
    long when = System.currentTimeMillis();
    // The backup name carries the current time in milliseconds, as in deploy_db.ini.<millis>.bak,
    // so repeated runs do not overwrite earlier backups.
    String backupIniName = iniFileName + "." + String.valueOf(when) + ".bak";
    File backupIniFile = new File(backupIniName);
    File iniRenameFile = new File(iniFileName);

    System.out.println("Copying " + iniFileName + " to " + backupIniName + ".");
    try
    {
      // The original is moved, not copied. If the rename fails, no new ini file is written and the
      // original stays in place.
      didRename = iniRenameFile.renameTo(backupIniFile);
      if (!didRename)
      {
        System.out.println("\nERROR: Could not rename " + iniFileName + " to " + backupIniName + ".");
        returnValue = IO_ERROR;
      }
    }
    catch (Throwable e)
    {
      System.out.flush();
      System.out.println("\nERROR: Caught exception while renaming " + iniFileName + " to " +
                         backupIniName + ":");
      e.printStackTrace();
      returnValue = IO_ERROR;
    }

    // If the rename was successful, create a new ini file with the results
    if (didRename)
    {
      // Create a new DB_INI_FILE
      File newIniFile = new File(iniFileName);
      BufferedWriter out = null;

      System.out.println("Writing results to " + iniFileName + ".");
      try
      {
        // This recreates the file under the original name. If writing fails, the pre-run contents
        // exist only in the backup.
        out = new BufferedWriter(new FileWriter(newIniFile));
        deployInfo.write(out);
        out.close();
      }
      catch (IOException e)
      {
        System.out.flush();
        System.out.println("\nERROR: Caught exception while writing results to " + iniFileName + ":");
        e.printStackTrace();

        returnValue = IO_ERROR;
      }
      finally
      {
        if (out != null)
          try {
            out.close();
          } catch (IOException e) { }
      }
    }

    System.out.flush();
    return returnValue;
  }

  /**
   * The admin console class is looked up by name at runtime, so this class has no compile-time
   * dependency on it. The Method is cached after the first successful lookup.
   */
  private Method getExecuteMethod()
    throws ClassNotFoundException, NoSuchMethodException
  {
    if (executeMethod == null)
    {
      Class consoleClass = Class.forName("com.evermind.client.orion.Oc4jAdminConsole");
      executeMethod = consoleClass.getMethod("executeCommand", new Class[] {String[].class});
    }

    return executeMethod;
  }

  /**
   * Returns the list of absolute file names contained in the given directory.
   */
  private Vector getListOfFiles( File subRoot, boolean includeDirectories )
  {
    Vector filelist = new Vector();

    _getListOfFiles( subRoot, filelist );

    if (includeDirectories)
      filelist.add(subRoot.getAbsolutePath());

    return filelist;
  }

  /**
   * Helper method for getListOfFiles( File )
   */
  private void _getListOfFiles( File subRoot, Vector filelist )
  {
    File[] files = subRoot.listFiles();
    File file;
    for ( int i=0; i<files.length; i++ )
    {
      file = files[i];
      filelist.add( file.getAbsolutePath() );

      if ( file.isDirectory() )
      {
        _getListOfFiles( file, filelist );
      }
    }
  }

  /**
   * Unjar the files from template jarfile into the given directory.  The template jarfile will
   * be retrieved from j2eeHomeDir
   */
  private boolean unjarTemplateJarfile(String destDir)
        throws IllegalArgumentException, FileNotFoundException, IOException
  {
    JarFile jarfile = null;
    InputStream in  = null;
    FileOutputStream out = null;

    // The target must already exist and be writable.
    if (!(new File(destDir)).canWrite())
    {
      String msg = "Cannot write to directory " + destDir;
      throw new FileNotFoundException(msg);
    }

    // Since a destDir paramater was provided, ensure that it has a trailing path separator
    if (destDir.charAt(destDir.length()-1) != File.separatorChar)
      destDir = destDir + File.separatorChar;

    String jarfilePath = j2eeHomeDir + TEMPLATE_JAR_NAME;
    jarfile = new JarFile(jarfilePath);

    try
    {
    byte[] data = new byte[4096];
    int size = 0;

    for (Enumeration e = jarfile.entries(); e.hasMoreElements();)
    {
      JarEntry entry = new JarEntry((ZipEntry)e.nextElement());
      // Jar entry names use '/' separators; createNewFileRecursive splits on both '/' and '\'.
      String fileName = destDir + entry.getName();
      if (entry.isDirectory())
      {
        (new File(fileName)).mkdir();
      }
      else
      {
        File file = new File(fileName);
        if (!file.exists() && !createNewFileRecursive(file))
          throw new IOException("Could not create file " + file);

        try
        {
          in = jarfile.getInputStream(entry);
          // Existing files are overwritten.
          out = new FileOutputStream(file);
          while ((size = in.read(data)) != -1)
          {
            out.write(data, 0, size);
          }
        }
        finally
        {
          if (out != null)
            out.close();

          if (in != null)
            in.close();
        }

      }
    }
    }
    finally
    {
      jarfile.close();
    }

    // The method returns true or throws; it never returns false.
    return true;
  }

  /**
   * Creates each directory in the path of the given file, then creates the
   * last element as a file.
   */
  private boolean createNewFileRecursive(File newFile)
     throws IOException
  {
    String pathname = newFile.getPath();
    String appended = "";

    // For instances when pathname begins with a '/' or '\'
    if ((pathname.charAt(0)=='/') || (pathname.charAt(0)=='\\'))
      appended += pathname.charAt(0);

    StringTokenizer st = new StringTokenizer(pathname, "/\\");

    while (st.hasMoreTokens())
    {
      String curPath = appended + st.nextToken();

      File curFile = new File(curPath);

      if (!curFile.exists())
      {
        // If this is the last token, then we should create a file
        if (!st.hasMoreTokens())
          return newFile.createNewFile();

        // otherwise, create a directory
        else if (!curFile.mkdir())
          throw new IOException("Could not create directory " + curPath);
      }

      // On windows, curPath is of the form C:\dir1\dir2\dir3
      // so we must append a \ before going any further
      appended = curPath + File.separator;
    }

    return true;
  }

  /**
   * Inserts the given variable value into the given file at the first variable
   * reference of each line.  If the given file is a *.sbs file, a new file without
   * the suffix ".sbs" is created and the results written to it; otherwise the
   * file itself is rewritten.
   */
  private boolean insertVarIntoFile(String varName, String toInsert, String fileName)
       throws IOException
  {
    File workingFile = null;
    File orig = workingFile = new File(fileName);
    File origtmp = null;
    File outFile = null;

    // See whether we need to create a file with *.sbs removed from its name
    if (fileName.indexOf(".sbs") == -1)
    {
      origtmp = new File(fileName + ".tmp");
      orig.renameTo(origtmp);
      outFile = new File(fileName);
      workingFile = origtmp;
    }
    else
      outFile = new File(fileName.substring(0, fileName.indexOf(".sbs")));

    BufferedReader br = null;
    BufferedWriter bw = null;

    try
    {
      br = new BufferedReader(new FileReader(workingFile));
      bw = new BufferedWriter(new FileWriter(outFile));

      String line = null;
      int index = -1;

      while ( (line = br.readLine()) != null)
      {
        // put the new line into the output file
        if ( (index = line.indexOf(varName)) != -1)
        {
          bw.write(line.substring(0, index));
          bw.write(toInsert);
          bw.write(line.substring(index + varName.length()));
          bw.newLine();
        }
        // we are not making any changes to the line; just put it out
        else
        {
          bw.write(line);
          bw.newLine();
        }
      }

      br.close();
      br = null;
      bw.close();
      bw = null;
      if (origtmp != null)
        origtmp.delete();

      return true;
    }
    finally
    {
      if (br != null)
      {
        br.close();
      }

      if (bw != null)
      {
        bw.close();
      }
    }
  }

  /**
   * Method that recursively copies the contents of one directory into another using the
   * given dataBlock.
   */
  private boolean copyDirContents(File srcDirFile, File destDirFile, byte[] dataBlock)
  {
    File[] files = srcDirFile.listFiles();

    for (int i=0; i<files.length; i++)
    {
      File curFile = files[i];
      File newFile = new File(destDirFile, curFile.getName());

      // if it's a directory, then create the dir and call this method recursively with the new dirs
      if (curFile.isDirectory())
      {
        if (!newFile.mkdir())
        {
          System.out.flush();
          System.out.println("ERROR: Could not create directory " + newFile.getAbsolutePath() + ".");
          return false;
        }

        if (!copyDirContents(curFile, newFile, dataBlock))
          return false;
      }
      // otherwise copy the file
      else
      {
        FileInputStream istream = null;
        FileOutputStream ostream = null;

        try
        {
          istream = new FileInputStream(curFile);
          ostream = new FileOutputStream(newFile);

          int count;
          while ((count = istream.read(dataBlock)) != -1)
            ostream.write(dataBlock, 0, count);
        }
        catch (Exception e)
        {
          System.out.flush();
          System.out.println("ERROR: exception while copying file '" + curFile.getAbsolutePath() + "':");

          e.printStackTrace();
          return false;
        }
        finally
        {
          try { if (istream != null) istream.close(); } catch (IOException e) { }
          try { if (ostream != null) ostream.close(); } catch (IOException e) { }
        }
      }
    }

    return true;
  }

  /**
   * Private method used to parse each command line argument
   */
  private int parseCommandLineFlag ( String flag )
  {
    // A non-dash argument reports an error without printing usage; an unknown dash option prints
    // usage here. Both return 0, which deploy treats as invalid usage.
    if (!flag.startsWith("-"))
    {
      System.out.println("\nERROR: Error parsing command line at " + flag + ", command line options must begin with a '-'.");
      return 0;
    }
    else if ( flag.equals("-oraclehome") )
      return ORACLE_HOME;
    else if ( flag.equals("-jdkhome") )
      return JDK_HOME;
    else if ( flag.equals("-inifile") )
      return INIFILE;
    else if ( flag.equals("-nodelist") )
      return NODELIST;
    else if ( flag.equals("-localnode") )
      return LOCALNODE;
    else if ( flag.equals("-password") )
      return PASSWORD;
    else if ( flag.equals("-debug") )
      return DEBUG;
    else if ( flag.equals("-help") )
      return HELP;
    else
    {
      System.out.println("\nERROR: " + flag + " is not a valid option.");
      usage();
    }

    return 0;
  }

  /**
   * Prints out a usage message
   */
  void usage ()
  {
     String message = "\nUSAGE:   To deploy OC4J apps specified in a deploy_db.ini file \n\n" +
                  "    java DbOc4jDeploy -oraclehome <path to oracle home directory>\n" +
                  "       [-inifile <path to deploy_db.ini file>]\n"  +
                  "       [-nodelist <comma separated list of nodes>] \n" +
                  "       [-localnode <name of the local node>] \n" +
                  "       -password <admin password>\n"            +
                  "       [-debug]\n\n" +
                  "\n" +
                  "  To print this usage message:\n\n" +
                  "    java DbOc4jDeploy -help\n";

    System.out.println(message);
  }

	/**
	 * ThreadInterrupter sleeps the given number of seconds and, on awakening, interrupts
	 * the given thread using Thread.interrupt(), or destroys the given process
	 */
	class ThreadInterrupter extends Thread {

		Thread _thread;
		long _seconds;
		Process _process;

		public ThreadInterrupter(Thread thread, long seconds) {
			_thread = thread;
			_seconds = seconds;
		}

		public ThreadInterrupter(Process process, long seconds) {
			_process = process;
			_seconds = seconds;
		}

		public void run()
		{
			try
			{
				Thread.sleep(_seconds * 1000);
			}
			catch (InterruptedException e)
			{
        return;
			}

			if (_process != null)
				_process.destroy();
			else
				_thread.interrupt();
		}
	}

  /**
   * Drains a reader on its own thread, optionally echoing each line with a prefix. Every line read
   * is kept in _lines for the life of the thread.
   */
  class StreamEater extends Thread
  {
    Vector _lines = new Vector();
    BufferedReader _reader;
    PrintStream _out;
    String _prefix;

    public StreamEater(BufferedReader br)
    {
      _reader = br;
    }

    public StreamEater(BufferedReader br, PrintStream out, String prefix)
    {
      _reader=br;
      _out = out;
      _prefix = prefix;
    }

    public void run()
    {
      try
      {
        String line;
        while ( (line = _reader.readLine()) != null )
        {
          if (_out != null)
            _out.println(_prefix + line);

          _lines.add(line);
        }
      }
      catch (IOException e)
      {
      }
    }

    /**
     * Closing the reader is what ends a blocked readLine in run; the resulting IOException is
     * swallowed there.
     */
    public void close()
    {
      try
      {
        if (!interrupted())
          interrupt();

        _reader.close();
      }
      catch (IOException e)
      {
        // do nothing
      }
    }
  }
}
