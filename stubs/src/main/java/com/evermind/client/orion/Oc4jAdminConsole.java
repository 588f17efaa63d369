/*
 * Stand-in for OC4J's admin console, which is Oracle's and can't be had here (see README.md).
 * It sends one command to the stand-in server, com.evermind.server.Oc4jServer.
 */
package com.evermind.client.orion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

public class Oc4jAdminConsole
{
  /**
   * Runs a command on a server: args[0] is ormi://host:port, args[1] and args[2]
   * the user and password, the rest the command. Returns when the command
   * succeeded, and throws with the server's message when it failed.
   */
  public static void executeCommand(String[] args)
    throws Exception
  {
    URI server = new URI(args[0]);
    Socket socket = new Socket(server.getHost(), server.getPort());
    try
    {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(args.length - 1);
      for (int i=1; i<args.length; i++)
        out.writeUTF(args[i]);
      out.flush();

      DataInputStream in = new DataInputStream(socket.getInputStream());
      boolean succeeded = in.readBoolean();
      String message = in.readUTF();
      if (!succeeded)
        throw new IOException(message);
    }
    finally
    {
      socket.close();
    }
  }
}
