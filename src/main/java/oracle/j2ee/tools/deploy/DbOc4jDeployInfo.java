/*
 * Reads a sectioned deploy ini file into an in-memory tree of OC4J instances, their applications
 * and their web-apps. init() opens the file and hands each section header to one of three section
 * parsers. Each parser reads key=value lines until the next header or end of file, checks them,
 * and attaches a new record to the instance map. All parsers share the reader, the current-line
 * cursor and the line counter, so a parser returns with the cursor already on the next header,
 * which the loop in init() then examines. Sections that refer to an instance or application must
 * come after the section that defines it, and every failure is printed and returned as false.
 */
package oracle.j2ee.tools.deploy;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DbOc4jDeployInfo is used to parse the deploy_db.ini file, holding the
 * information specified therein in a container as Oc4jInstanceInfo
 * objects.  Each Oc4jInstanceInfo contains all the information about an
 * OC4J instance and the applications and web-apps deployed to it.
 */

public class DbOc4jDeployInfo
{
  /**
   * Keys are matched exactly and case-sensitively by getProperty against the text left of '='; the
   * int codes below are what it returns for the parsers' switch statements.
   */
  protected final static String CMP_NAME_STRING = "CMP_NAME";
  protected final static String HTTP_PORT_STRING = "HTTP_PORT";
  protected final static String JMS_PORT_STRING = "JMS_PORT";
  protected final static String RMI_PORT_STRING = "RMI_PORT";
  protected final static String RMIS_PORT_STRING = "RMIS_PORT";
  protected final static String APP_LOCATION_STRING = "APP_LOCATION";
  protected final static String APP_DEPLOYMENT_NAME_STRING =
    "APP_DEPLOYMENT_NAME";
  protected final static String WEB_APP_NAME_STRING = "WEB_APP_NAME";
  protected final static String CONTEXT_ROOT_STRING = "CONTEXT_ROOT";
  protected final static String BOUND_STRING = "BOUND";
  protected final static String DEPLOYED_STRING = "DEPLOYED";
  protected final static String DISTRIBUTED_STRING = "DISTRIBUTED";
  protected final static String JVM_OPTION_STRING = "JVM_OPTION";
  protected final static String OC4J_OPTION_STRING = "OC4J_OPTION";
  /**
   * Codes must stay distinct from each other and from -1, which getProperty returns for an unknown
   * key and which lands in each parser's default error branch.
   */
  protected final static int CMP_NAME = 1;
  protected final static int HTTP_PORT = 2;
  protected final static int JMS_PORT = 3;
  protected final static int RMI_PORT = 4;
  protected final static int RMIS_PORT = 5;
  protected final static int APP_LOCATION = 6;
  protected final static int APP_DEPLOYMENT_NAME = 7;
  protected final static int WEB_APP_NAME = 8;
  protected final static int CONTEXT_ROOT = 9;
  protected final static int BOUND = 10;
  protected final static int DEPLOYED = 11;
  protected final static int DISTRIBUTED = 12;
  protected final static int JVM_OPTION = 13;
  protected final static int OC4J_OPTION = 14;

  /**
   * Headers are compared with equalsIgnoreCase, so "[COMPONENT]" is accepted even though keys are
   * case-sensitive.
   */
  protected final static String COMPONENT_HEADER = "[component]";
  protected final static String APPLICATION_HEADER = "[application]";
  protected final static String WEB_APP_HEADER = "[web-app]";

  private String _iniFileName = null;
  private String _xmlFileName = null;
  /**
   * Cursor shared by init() and the parsers: the last trimmed, non-comment line returned by
   * getNextLine, or null once the file is exhausted.
   */
  private String _currentLine;
  /**
   * Counts every physical line read, including skipped comment and blank lines, so it equals the
   * file line number of the last line read; it appears only in error messages.
   */
  private int _lineNum;
  private LineNumberReader _deployReader = null;
  /**
   * Maps CMP_NAME to its Oc4jInstanceInfo; Hashtable enumeration order is not insertion order, so
   * the file order is kept separately in _oc4jNames.
   */
  private Hashtable _oc4js;
  private Vector _oc4jNames;
  private Vector _appNames;


  /**
   * Constructor (takes no arguments, but use() methods must be called prior
   * to the call to init())
   */
  public DbOc4jDeployInfo()
  {
    _oc4js = new Hashtable();
    _oc4jNames = new Vector();
    _appNames = new Vector();
  }

  /**
   * Call use(ini_file_name) to provide the deploy_db.ini file.
   */
  public void useDeployIniFile(String file)
  {
    _iniFileName = file;
  }

  /**
   * Call use(xml_file_name) to provide the deploy_db.xml file.
   */
  public void useDeployXmlFile(String file)
  {
    _xmlFileName = file;
  }

  /**
   * Returns an enumeration of Oc4jInstanceInfo objects, one per OC4J instance
   * encountered while reading the deploy_db.ini file.  Containers are
   * keyed by the OC4J instance name, as provided by the CMP_NAME entries.
   * For each Oc4jInstanceInfo, information such as instance name and
   * ports are available, and Oc4jAppInfo objects can also be obtained.
   * For each Oc4jAppInfo object, information such as app name and app
   * location is available, and Oc4jWebAppInfo objects can also be
   * obtained.
   */
  public Enumeration getDeployInfo()
  {
    // Yields the values of _oc4js in Hashtable order; the enumeration is empty before init() or
    // when the file has no [component] section.
    return _oc4js.elements();
  }

  /**
   * Returns an array of Strings, where each String is the name of a
   * distinct OC4J instance.  These Strings correspond to the Strings
   * used for keys in sub-elements of getDeployInfo().
   */
  public String[] getOc4jInstanceNames()
  {
    // Names come back in the order their [component] sections appear in the file; the presized
    // array lets toArray fill it directly.
    return (String[])_oc4jNames.toArray(
      new String[_oc4jNames.size()]);
  }

  /**
   * Parses the entries in a deploy_db.ini file, populating Oc4jInstanceInfo,
   * Oc4jAppInfo, and Oc4jWebAppInfo objects for each OC4J instance
   * defined in the ini file.
   */
  public boolean init()
  {
    if (_iniFileName == null && _xmlFileName == null)
    {
      System.out.println(
        "ERROR: No deploy file provided to DbOc4jDeployInfo");
      return(false);
    }
    // Only the counter is reset; the instance collections keep entries from any earlier call, so
    // re-reading a file reports its instance names as duplicates.
    _lineNum = 0;
    String nextLine;
    try
    {
      System.out.println("\nReading ini file - '"+_iniFileName+"'\n");
      // A missing file raises FileNotFoundException, which the Throwable handler below turns into
      // a false return.
      _deployReader = new LineNumberReader(new FileReader(_iniFileName));
      // blow through lead-in comment lines
      nextLine = getNextLine();
      // The priming read above puts the first real line in the cursor; each parser then leaves the
      // cursor on the following header or on null, so this loop never reads a line itself. For
      // example, with ";c", "[component]", "CMP_NAME=a", …, "[application]", parseComponent stops
      // with "[application]" current and the next pass dispatches to parseApplication.
      while (currentLine() != null)
      {
        nextLine = currentLine();
        if (nextLine.equalsIgnoreCase(COMPONENT_HEADER))
        {
          if (! parseComponent())
            return(false);
        }
        else if (nextLine.equalsIgnoreCase(APPLICATION_HEADER))
        {
          if (! parseApplication())
            return(false);
        }
        else if (nextLine.equalsIgnoreCase(WEB_APP_HEADER))
        {
          if (! parseWebApp())
            return(false);
        }
        else
        {
          // Reached for any non-header line at top level, such as a key=value line before the
          // first header.
          System.out.print("\nERROR: invalid format in line:\n    >>"+
              nextLine+"<<\n"+
              "Expected "+COMPONENT_HEADER+" or "+APPLICATION_HEADER+
              " or "+WEB_APP_HEADER+".");
          return(false);
        }
      }
    }
    catch(Throwable ioe) 
    {
      // Catching Throwable means runtime failures, not just I/O errors, also end as a false
      // return.
      System.out.println("Caught Exception reading ini file "+
          _iniFileName+": "+ioe);
      ioe.printStackTrace();
      return(false);
    }
    finally
    {
      // The finally block runs on every exit, including the early false returns from the parsers,
      // so the reader is closed each time; errors from close are ignored.
      if (_deployReader != null)
      {
        try { _deployReader.close(); } catch (IOException ioe) { }
      }
    }
    System.out.println("");

    return(true);
  }

  /**
   * Each instance writes itself in Hashtable order; the writer is neither flushed nor closed here.
   */
  public void write(Writer writer)
  {
    Enumeration deployInfo = getDeployInfo();
    while (deployInfo.hasMoreElements())
    {
      ((Oc4jInstanceInfo)deployInfo.nextElement()).write(writer);
    }
  }

  /**
   * Set up an Oc4jInstanceInfo structure containing information provided
   * in the ini file.  Return success status.
   */
  private boolean parseComponent()
  {
    // Scalar values stay null until their key is seen, which is how both duplicates and missing
    // required keys are detected; the option lists are created on first use.
    String nextLine;
    String cmpName=null;
    String httpPort=null;
    String jmsPort=null;
    String rmiPort=null;
    String rmisPort=null;
    String distributedValue=null;
    Vector jvmOptions = null;
    Vector oc4jOptions = null;
    boolean distributed = false;

    try
    {
      // Each pass reads one line; the loop ends at end of file or at any header, which remains in
      // the cursor for init() to dispatch.
      while ( ((nextLine = getNextLine()) != null) &&
              (! nextLine.equalsIgnoreCase(COMPONENT_HEADER)) &&
              (! nextLine.equalsIgnoreCase(APPLICATION_HEADER)) &&
              (! nextLine.equalsIgnoreCase(WEB_APP_HEADER)))
      {
        // Splits at the first '=' only and does no trimming, unlike the other two parsers.
        // "JVM_OPTION=-Dfoo=bar" gives key "JVM_OPTION" and value "-Dfoo=bar", while "CMP_NAME =
        // a" gives key "CMP_NAME " with a trailing space, which getProperty does not recognise.
        int equalsIndex = nextLine.indexOf('=');
        // Rejects a line with no '=' or with nothing after it; "=x" passes this test with an empty
        // key and then fails in the default branch.
        if ((equalsIndex == -1) || (equalsIndex == nextLine.length()-1))
        {
          System.out.println("\nERROR: invalid deploy_db.ini"+
            " line:\n    >>"+nextLine+"<<");
          return(false);
        }
        String key = nextLine.substring(0, equalsIndex);
        String value = nextLine.substring(equalsIndex+1);

        switch(getProperty(key))
        {
          case CMP_NAME:
            // Each scalar key may appear once per section; a second occurrence fails the whole
            // parse rather than overriding the first.
            if (cmpName != null)
            {
              System.out.println("\nERROR: "+CMP_NAME_STRING+" specified twice"+
                " in [component] section.");
              return(false);
            }
            cmpName = value; 
            break;
          case HTTP_PORT:
            if (httpPort != null)
            {
              System.out.println("\nERROR: "+HTTP_PORT_STRING+" specified twice"+
                " in [component] section.");
              return(false);
            }
            httpPort = value;
            break;
          case JMS_PORT:
            if (jmsPort != null)
            {
              System.out.println("\nERROR: "+JMS_PORT_STRING+" specified twice"+
                " in [component] section.");
              return(false);
            }
            jmsPort = value;
            break;
          case RMI_PORT:
            if (rmiPort != null)
            {
              System.out.println("\nERROR: "+RMI_PORT_STRING+" specified twice"+
                " in [component] section.");
              return(false);
            }
            rmiPort = value;
            break;
          case RMIS_PORT:
            if (rmisPort != null)
            {
              System.out.println("\nERROR: "+RMIS_PORT_STRING+" specified twice"+
                " in [component] section.");
              return(false);
            }
            rmisPort = value;
            break;
          case DISTRIBUTED:
            if (distributedValue != null)
            {
              System.out.println("\nERROR: "+DISTRIBUTED_STRING+" flag specified twice"+
                " in [component] section.");
              return(false);
            }
            distributedValue = value;
            // Boolean.valueOf is true only for "true" in any letter case; "yes" or "1" quietly
            // gives false with no error.
            distributed = Boolean.valueOf(distributedValue).booleanValue();
            break;
          case JVM_OPTION:
            // JVM_OPTION and OC4J_OPTION may repeat, and their values are kept in file order.
            if (jvmOptions == null) jvmOptions = new Vector();
            jvmOptions.add(value);
            break;
          case OC4J_OPTION:
            if (oc4jOptions == null) oc4jOptions = new Vector();
            oc4jOptions.add(value);
            break;
          default:
            System.out.print("\nERROR: invalid deploy_db.ini"+
              " line:\n    >>"+nextLine+"<<");
            return(false);
        }
      } // ends while (next line of DbOc4jDeploy) 
    } // ends try
    catch (IOException ioe)
    {
      System.out.println("ERROR: Caught IOException parsing ini file - "+
        _iniFileName+" line "+_lineNum+".\n");
      return(false);
    }
    // Done parsing the section; create a new Oc4jInstanceInfo and add it
    if (cmpName == null)
    {
      System.out.println("\nERROR: "+COMPONENT_HEADER+" section must "+
        "include a "+CMP_NAME_STRING+" entry.");
      return(false);
    }
    if (httpPort == null)
    {
      System.out.println("\nERROR: "+COMPONENT_HEADER+" section must "+
        "include a "+HTTP_PORT_STRING+" entry.");
      return(false);
    }
    if (jmsPort == null)
    {
      System.out.println("\nERROR: "+COMPONENT_HEADER+" section must "+
        "include a "+JMS_PORT_STRING+" entry.");
      return(false);
    }
    if (rmiPort == null)
    {
      System.out.println("\nERROR: "+COMPONENT_HEADER+" section must "+
        "include a "+RMI_PORT_STRING+" entry.");
      return(false);
    }
    if (rmisPort == null)
    {
      System.out.println("\nERROR: "+COMPONENT_HEADER+" section must "+
        "include a "+RMIS_PORT_STRING+" entry.");
      return(false);
    }
    // Duplicate instance names are caught through _oc4jNames; it and _oc4js are updated together
    // below, so both hold the same names.
    if (_oc4jNames.contains(cmpName))
    {
      System.out.println("\nERROR: found more than one "+COMPONENT_HEADER+
        " section with "+CMP_NAME_STRING+" equal to '"+cmpName+"'.");
      return(false);
    }
    // A distributed instance is still stored, carrying its flag, so later sections naming it
    // resolve and can check hasBeenDistributed(); only the printed message differs.
    if (distributed)
      System.out.println("Ignoring OC4J instance '"+cmpName+"' - it has " +
                         "already been successfully distributed.");
    else
      System.out.println("Adding OC4J instance '"+cmpName+"'.");
    // Ports are passed on as raw strings; nothing here checks that they are numeric.
    Oc4jInstanceInfo oc4jInstanceInfo = new Oc4jInstanceInfo(cmpName,
      httpPort, jmsPort, rmiPort, rmisPort, distributed);
    if (jvmOptions != null) oc4jInstanceInfo.addJvmOptions(jvmOptions);
    if (oc4jOptions != null) oc4jInstanceInfo.addOc4jOptions(oc4jOptions);
    _oc4js.put(cmpName, oc4jInstanceInfo);
    _oc4jNames.add(cmpName);
    return(true);
  }


  /**
   * Set up an Oc4jAppInfo structure containing information provided
   * in the ini file.  Link the Oc4jAppInfo structure to the appropriate
   * Oc4jInstanceInfo structure.
   */
  private boolean parseApplication()
  {
    // Unlike [component], this section accepts an inline web-app via WEB_APP_NAME and
    // CONTEXT_ROOT, and records a DEPLOYED flag.
    String nextLine;
    String cmpName=null;
    String appLocation=null;
    String appDeploymentName=null;
    String webAppName=null;
    String contextRoot=null;
    String deployedValue=null;
    boolean deployed = false;

    try
    {
      while ( ((nextLine = getNextLine()) != null) &&
              (! nextLine.equalsIgnoreCase(COMPONENT_HEADER)) &&
              (! nextLine.equalsIgnoreCase(APPLICATION_HEADER)) &&
              (! nextLine.equalsIgnoreCase(WEB_APP_HEADER)))
      {
        // With "=" as delimiter, runs of '=' collapse and tokens after the second are dropped, so
        // "APP_LOCATION=/a=b" yields value "/a". A line with no value, or "=x", throws
        // NoSuchElementException, which the handler below turns into an error naming the current
        // line number.
        StringTokenizer tokenizer = new StringTokenizer(nextLine, "=");
        // Trimming lets spaces around '=' pass, so "CMP_NAME = a" gives key "CMP_NAME" and value
        // "a".
        String key = tokenizer.nextToken().trim();
        String value = tokenizer.nextToken().trim();

        switch(getProperty(key))
        {
          case CMP_NAME:
            if (cmpName != null)
            {
              System.out.println("\nERROR: "+CMP_NAME_STRING+" specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            cmpName = value; 
            break;
          case APP_LOCATION:
            if (appLocation != null)
            {
              System.out.println("\nERROR: "+APP_LOCATION_STRING+" specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            appLocation = value;
            break;
          case APP_DEPLOYMENT_NAME:
            if (appDeploymentName != null)
            {
              System.out.println("\nERROR: "+APP_DEPLOYMENT_NAME_STRING+" specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            appDeploymentName = value;
            break;
          case WEB_APP_NAME:
            if (webAppName != null)
            {
              System.out.println("\nERROR: "+WEB_APP_NAME_STRING+" specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            webAppName = value;
            break;
          case CONTEXT_ROOT:
            if (contextRoot != null)
            {
              System.out.println("\nERROR: "+CONTEXT_ROOT_STRING+" specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            contextRoot = value;
            break;
          case DEPLOYED:
            if (deployedValue != null)
            {
              System.out.println("\nERROR: "+DEPLOYED_STRING+" flag specified twice"+
                " in "+APPLICATION_HEADER+" section.");
              return(false);
            }
            deployedValue = value;
            // Same rule as DISTRIBUTED: only "true", ignoring case, sets the flag.
            deployed = Boolean.valueOf(deployedValue).booleanValue();
            break;
          default:
            System.out.print("\nERROR: invalid deploy_db.ini"+
              " line:\n    >>"+nextLine+"<<");
            return(false);
        }
      } // ends while (next line of DbOc4jDeploy) 
    } // ends try
    catch (NoSuchElementException nsee)
    {
      System.out.println("ERROR: Invalid ini file - "+_iniFileName+
          ": line "+_lineNum+"\n");
      return(false);
    }
    catch (IOException ioe)
    {
      System.out.println("ERROR: Caught IOException parsing ini file - "+
        _iniFileName+" line "+_lineNum+".\n");
      return(false);
    }
    // Done parsing the section; get the related Oc4jInstanceInfo
    if (cmpName == null)
    {
      System.out.println("\nERROR: "+APPLICATION_HEADER+" section must "+
        "include a "+CMP_NAME_STRING+" entry.");
      return(false);
    }
    if (appLocation == null)
    {
      System.out.println("\nERROR: "+APPLICATION_HEADER+" section must "+
        "include an "+APP_LOCATION_STRING+" entry.");
      return(false);
    }
    if (appDeploymentName == null)
    {
      System.out.println("\nERROR: "+APPLICATION_HEADER+" section must "+
        "include an "+APP_DEPLOYMENT_NAME_STRING+" entry.");
      return(false);
    }
    // True when exactly one of the two is present; WEB_APP_NAME alone fails, and both or neither
    // pass.
    if ((webAppName == null) != (contextRoot == null))
    {
      System.out.println("\nERROR: "+APPLICATION_HEADER+" section must "+
        "either include both "+WEB_APP_NAME_STRING+" and "+
        CONTEXT_ROOT_STRING+", or neither.");
      return(false);
    }
    // The instance is looked up only after the whole section is read, so its [component] section
    // must come earlier in the file.
    Oc4jInstanceInfo oc4jInstanceInfo = (Oc4jInstanceInfo)_oc4js.get(cmpName);
    if (oc4jInstanceInfo == null)
    {
      System.out.println("\nERROR: "+CMP_NAME_STRING+" '"+cmpName+"' found in "+
        "an "+APPLICATION_HEADER+" section has not been defined in a "+
        COMPONENT_HEADER+" section.");
      return(false);
    }
    // Deployment names must be unique within an instance; the same name under two different
    // instances is accepted.
    if (oc4jInstanceInfo.getAppInfo(appDeploymentName) != null)
    {
      System.out.println("\nERROR: found more than one "+APPLICATION_HEADER+
        " section with APP_DEPL_NAME equal to '"+
          appDeploymentName+"'.");
      return(false);
    }
    // All three branches fall through to creating and attaching the application record; they
    // differ only in the message, and the deployed flag travels with the record.
    if (deployed)
    {
      System.out.println("Skipping application '"+appDeploymentName+
        "', already deployed to instance '"+cmpName+"'.");
    }
    else if (oc4jInstanceInfo.hasBeenDistributed())
    {
      System.out.println("Ignoring application '"+appDeploymentName+
        " - target OC4J instance '"+cmpName+"' has already been "+
        "distributed.  New apps may not be deployed.");
    }
    else
    {
      System.out.println("Adding application '"+appDeploymentName+
          "' to component '"+cmpName+"'.");
    }
    Oc4jAppInfo oc4jAppInfo = new Oc4jAppInfo(cmpName, appDeploymentName,
        appLocation, deployed);
    oc4jInstanceInfo.addAppInfo(oc4jAppInfo);
    if (webAppName != null)
    {
      if (oc4jInstanceInfo.hasBeenDistributed())
        System.out.println("Ignoring web-app '"+webAppName+
          " - target OC4J instance '"+cmpName+"' has already been "+
          "distributed.  New web-apps may not be bound.");
      else
        System.out.println("Adding web-app '"+webAppName+
          "' for application '"+appDeploymentName+
          "' in component '"+cmpName+"'.");
      // An inline web-app is always recorded as not bound, and it takes up its name, so a later
      // [web-app] section with the same name for this application is rejected as a duplicate.
      oc4jAppInfo.addWebAppInfo(new Oc4jWebAppInfo(cmpName,
        appDeploymentName, webAppName, contextRoot, false));
    }
    return(true);
  }


  /**
   * Set up an Oc4jWebAppInfo structure containing information provided
   * in the ini file.  Link the Oc4jWebAppInfo structure to the
   * appropriate Oc4jAppInfo structure and Oc4jInstanceInfo structure.
   */
  private boolean parseWebApp()
  {
    // All four keys are required here; BOUND is optional and defaults to false.
    String nextLine;
    String cmpName=null;
    String appDeploymentName=null;
    String webAppName=null;
    String contextRoot=null;
    String boundValue=null;
    boolean bound = false;

    try
    {
      while ( ((nextLine = getNextLine()) != null) &&
              (! nextLine.equalsIgnoreCase(COMPONENT_HEADER)) &&
              (! nextLine.equalsIgnoreCase(APPLICATION_HEADER)) &&
              (! nextLine.equalsIgnoreCase(WEB_APP_HEADER)))
      {
        // Same tokenising rules as in parseApplication: the value is trimmed, text after a second
        // '=' is dropped, and a missing value raises NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(nextLine, "=");
        String key = tokenizer.nextToken().trim();
        String value = tokenizer.nextToken().trim();

        switch(getProperty(key))
        {
          case CMP_NAME:
            if (cmpName != null)
            {
              System.out.println("\nERROR: "+CMP_NAME_STRING+" specified twice"+
                " in "+WEB_APP_HEADER+" section.");
              return(false);
            }
            cmpName = value; 
            break;
          case APP_DEPLOYMENT_NAME:
            if (appDeploymentName != null)
            {
              System.out.println("\nERROR: "+APP_DEPLOYMENT_NAME_STRING+" specified twice"+
                " in "+WEB_APP_HEADER+" section.");
              return(false);
            }
            appDeploymentName = value;
            break;
          case WEB_APP_NAME:
            if (webAppName != null)
            {
              System.out.println("\nERROR: "+WEB_APP_NAME_STRING+" specified twice"+
                " in "+WEB_APP_HEADER+" section.");
              return(false);
            }
            webAppName = value;
            break;
          case CONTEXT_ROOT:
            if (contextRoot != null)
            {
              System.out.println("\nERROR: "+CONTEXT_ROOT_STRING+" specified twice"+
                " in "+WEB_APP_HEADER+" section.");
              return(false);
            }
            contextRoot = value;
            break;
          case BOUND:
            if (boundValue != null)
            {
              System.out.println("\nERROR: "+BOUND_STRING+" flag specified twice"+
                " in "+WEB_APP_HEADER+" section.");
              return(false);
            }
            boundValue = value;
            bound = Boolean.valueOf(boundValue).booleanValue();
            break;
          default:
            System.out.print("\nERROR: invalid deploy_db.ini"+
              " line:\n    >>"+nextLine+"<<");
            return(false);
        }
      } // ends while (next line of DbOc4jDeploy) 
    } // ends try
    catch (NoSuchElementException nsee)
    {
      System.out.println("ERROR: Invalid ini file - "+_iniFileName+
          ": line "+_lineNum+"\n");
      return(false);
    }
    catch (IOException ioe)
    {
      System.out.println("ERROR: Caught IOException parsing ini file - "+
        _iniFileName+" line "+_lineNum+".\n");
      return(false);
    }
    // Done parsing the section; get the related Oc4jAppInfo
    if (cmpName == null)
    {
      System.out.println("\nERROR: "+WEB_APP_HEADER+" section must "+
        "include a "+CMP_NAME_STRING+" entry.");
      return(false);
    }
    if (appDeploymentName == null)
    {
      System.out.println("\nERROR: "+WEB_APP_HEADER+" section must "+
        "include an "+APP_DEPLOYMENT_NAME_STRING+" entry.");
      return(false);
    }
    if (webAppName == null)
    {
      System.out.println("\nERROR: "+WEB_APP_HEADER+" section must "+
        "include a "+WEB_APP_NAME_STRING+" entry.");
      return(false);
    }
    if (contextRoot == null)
    {
      System.out.println("\nERROR: "+WEB_APP_HEADER+" section must "+
        "include a "+CONTEXT_ROOT_STRING+" entry.");
      return(false);
    }
    // Both lookups happen after the section is read, so the matching [component] and [application]
    // sections must precede this one.
    Oc4jInstanceInfo oc4jInstanceInfo = (Oc4jInstanceInfo)_oc4js.get(cmpName);
    if (oc4jInstanceInfo == null)
    {
      System.out.println("\nERROR: "+CMP_NAME_STRING+" '"+cmpName+"' found in "+
        "a "+WEB_APP_HEADER+" section has not been defined in a "+
        COMPONENT_HEADER+" section.");
      return(false);
    }
    // The application is looked up only within this instance, so a deployment name defined under
    // another instance does not match.
    Oc4jAppInfo oc4jAppInfo = oc4jInstanceInfo.getAppInfo(appDeploymentName);
    if (oc4jAppInfo == null)
    {
      System.out.println("\nERROR: APP_DEPL_NAME '"+
        appDeploymentName+"' found in "+ "a "+WEB_APP_HEADER+  
        " section for component '"+cmpName+
        "' has not been defined in an "+APPLICATION_HEADER+" section.");
      return(false);
    }
    // Web-app names must be unique per application, counting any inline web-app from the
    // [application] section.
    if (oc4jAppInfo.getWebAppInfo(webAppName) != null)
    {
      System.out.println("\nERROR: found more than one "+WEB_APP_HEADER+
        " section with "+WEB_APP_NAME_STRING+" equal to '"+webAppName+
        "' for component '"+cmpName+"'.");
      return(false);
    }
    // As with applications, every branch still attaches the record; the bound flag is stored on
    // the new Oc4jWebAppInfo.
    if (bound)
    {
      System.out.println("Skipping web-app '"+webAppName+
        "', already bound to for application '"+appDeploymentName+"'.");
    }
    else if (oc4jInstanceInfo.hasBeenDistributed())
    {
      System.out.println("Ignoring web-app '"+webAppName+
        " - target OC4J instance '"+cmpName+"' has already been "+
        "distributed.  New web-apps may not be bound.");
    }
    else
    {
      System.out.println("Adding web-app '"+webAppName+
          "' to application '"+appDeploymentName+
          "' for component '"+cmpName+"'.");
    }
    oc4jAppInfo.addWebAppInfo(new Oc4jWebAppInfo(cmpName, appDeploymentName,
      webAppName, contextRoot, bound));
    return(true);
  }


  /**
   * return an integer representing the property name (e.g. CMP_NAME is 1).
   */
  private int getProperty(String propertyName)
  {
    // Exact, case-sensitive matching. A known key that is not valid in the current section, such
    // as HTTP_PORT inside [application], still gets its code but then reaches that parser's
    // default error branch.
    if (propertyName.equals(CMP_NAME_STRING)) return(CMP_NAME);
    if (propertyName.equals(HTTP_PORT_STRING)) return(HTTP_PORT);
    if (propertyName.equals(JMS_PORT_STRING)) return(JMS_PORT);
    if (propertyName.equals(RMI_PORT_STRING)) return(RMI_PORT);
    if (propertyName.equals(RMIS_PORT_STRING)) return(RMIS_PORT);
    if (propertyName.equals(APP_LOCATION_STRING)) return(APP_LOCATION);
    if (propertyName.equals(APP_DEPLOYMENT_NAME_STRING))
      return(APP_DEPLOYMENT_NAME);
    if (propertyName.equals(WEB_APP_NAME_STRING)) return(WEB_APP_NAME);
    if (propertyName.equals(CONTEXT_ROOT_STRING)) return(CONTEXT_ROOT);
    if (propertyName.equals(BOUND_STRING)) return(BOUND);
    if (propertyName.equals(DEPLOYED_STRING)) return(DEPLOYED);
    if (propertyName.equals(DISTRIBUTED_STRING)) return(DISTRIBUTED);
    if (propertyName.equals(JVM_OPTION_STRING)) return(JVM_OPTION);
    if (propertyName.equals(OC4J_OPTION_STRING)) return(OC4J_OPTION);
    return(-1);
  }

  private String currentLine()
  {
    return(_currentLine);
  }


  /**
   * get the next line of the deployment file, ignoring comment lines.
   * We can always return the current line with currentLine()
   */
  private String getNextLine() throws IOException
  {
    String nextLine = null;
    // Keeps reading until it finds a line that is neither blank nor a comment; at end of file
    // readLine gives null and the loop exits with null.
    while (((nextLine = _deployReader.readLine()) != null))
    {
      // The line is trimmed before the checks, so indented comments and lines of spaces are
      // skipped as well.
      nextLine = nextLine.trim();
      _lineNum++;
      // Only a leading ';' marks a comment; a ';' later in the line stays part of the value.
      if (nextLine.startsWith(";") || nextLine.equals("")) continue;
      else break;
    }
    // Storing the line lets init() dispatch on a header that a parser has already read without
    // consuming another line; null here ends the loop in init().
    _currentLine = nextLine;
    return(_currentLine);
  }
}
