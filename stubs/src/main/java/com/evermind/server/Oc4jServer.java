/*
 * Stand-in for the OC4J server, a host program of Oracle's that can't be had here (see README.md).
 * It is the Main-Class of the stand-ins jar, which serves as ORACLE_HOME/oc4j/j2ee/home/oc4j.jar:
 *
 *   java -jar oc4j.jar [options] -config INSTANCE/config/server.xml
 *
 * It reads the RMI port from rmi.xml beside server.xml, listens on localhost at that port,
 * prints a line holding "initialized", and then serves the admin commands that
 * com.evermind.client.orion.Oc4jAdminConsole sends, one connection each:
 *   -deploy -file F -deploymentName N   copies F into J2EE/oc4j_applications/N/
 *   -bindWebApp APP WEBAPP SITE ROOT    adds WEBAPP at ROOT to config/SITE.xml
 *   -shutdown                           answers, then exits
 * J2EE is the config folder's grandparent, ORACLE_HOME/oc4j/j2ee. Other options are ignored.
 */
package com.evermind.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

public class Oc4jServer
{
  public static void main(String[] args)
    throws Exception
  {
    String config = option(args, "-config");
    if (config == null)
    {
      System.err.println("Usage: java -jar oc4j.jar -config <path to server.xml>");
      System.exit(1);
    }
    File configDir = new File(config).getAbsoluteFile().getParentFile();
    File j2eeDir = configDir.getParentFile().getParentFile();

    String port = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                  .parse(new File(configDir, "rmi.xml")).getDocumentElement().getAttribute("port");
    ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getByName("localhost"));
    System.out.println("Oracle Containers for J2EE stand-in initialized");
    System.out.flush();

    while (true)
    {
      Socket socket = server.accept();
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());

      // user and password come first; the stand-in does not check them
      String[] command = new String[in.readInt()];
      for (int i=0; i<command.length; i++)
        command[i] = in.readUTF();

      String error;
      try
      {
        error = execute(command, configDir, j2eeDir);
      }
      catch (Exception e)
      {
        error = e.toString();
      }
      out.writeBoolean(error == null);
      out.writeUTF(error == null ? "" : error);
      out.flush();
      socket.close();

      if (error == null && command[2].equals("-shutdown"))
        System.exit(0);
    }
  }

  /**
   * Runs one admin command; returns null when it succeeded, the error otherwise.
   */
  private static String execute(String[] command, File configDir, File j2eeDir)
    throws Exception
  {
    File applications = new File(j2eeDir, "oc4j_applications");
    String name = command[2];

    if (name.equals("-deploy"))
    {
      File file = new File(option(command, "-file"));
      if (!file.isFile())
        return "Archive " + file + " does not exist.";

      File appDir = new File(applications, option(command, "-deploymentName"));
      appDir.mkdirs();
      Files.copy(file.toPath(), new File(appDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return null;
    }

    if (name.equals("-bindWebApp"))
    {
      if (!new File(applications, command[3]).isDirectory())
        return "Application " + command[3] + " has not been deployed.";

      File site = new File(configDir, command[5] + ".xml");
      if (!site.isFile())
        return "Web site " + site + " does not exist.";

      String text = new String(Files.readAllBytes(site.toPath()), "UTF-8");
      int end = text.lastIndexOf("</");
      text = text.substring(0, end) + "  <web-app application=\"" + command[3] + "\" name=\"" + command[4] +
             "\" root=\"" + command[6] + "\"/>\n" + text.substring(end);
      Files.write(site.toPath(), text.getBytes("UTF-8"));
      return null;
    }

    if (name.equals("-shutdown"))
      return null;

    return "Unknown command " + name + ".";
  }

  /**
   * Returns the value that follows the given flag, or null when there is none.
   */
  private static String option(String[] args, String flag)
  {
    for (int i=0; i<args.length-1; i++)
    {
      if (args[i].equals(flag))
        return args[i+1];
    }
    return null;
  }
}
