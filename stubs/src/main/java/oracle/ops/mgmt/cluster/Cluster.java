/*
 * Stand-in for Oracle's cluster commands, which can't be had here (see README.md).
 * Nodes are folders: with the system property cluster.nodes.dir set to DIR, node N's
 * disk is DIR/N; with it unset, every node is this machine.
 */
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;

public class Cluster
{
  static final String NODES_DIR = "cluster.nodes.dir";

  /**
   * Returns true when the path is the same file on every node: always when
   * cluster.nodes.dir is unset, otherwise when DIR/N followed by the path leads
   * back to the path itself (a link) on each node N.
   */
  public static boolean isSharedPath(String path, String[] nodes)
    throws InvalidNodeListException, SharedDeviceException
  {
    if (nodes == null || nodes.length == 0)
      throw new InvalidNodeListException("The node list is empty.");

    File here = new File(path);
    if (!here.exists())
      throw new SharedDeviceException(path + " does not exist.");

    if (System.getProperty(NODES_DIR) == null)
      return true;

    boolean shared = true;
    for (int i=0; i<nodes.length; i++)
    {
      if (!onNode(nodes[i], null).isDirectory())
        throw new InvalidNodeListException("Node '" + nodes[i] + "' has no folder in " + System.getProperty(NODES_DIR) + ".");

      try
      {
        shared = shared && onNode(nodes[i], here).getCanonicalFile().equals(here.getCanonicalFile());
      }
      catch (IOException e)
      {
        throw new SharedDeviceException(e.toString());
      }
    }
    return shared;
  }

  /**
   * Returns the given path on the given node's disk, or the node's disk itself for a null path.
   */
  static File onNode(String node, File path)
  {
    File disk = new File(System.getProperty(NODES_DIR), node);
    return path == null ? disk : new File(disk, path.getAbsolutePath());
  }
}
