/*
 * Stand-in for Oracle's cluster commands, which can't be had here (see README.md).
 * It copies for real, into node N's folder DIR/N (see Cluster), with the system
 * property cluster.nodes.dir set to DIR.
 */
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

public class ClusterCmd
{
  /**
   * Creates the folder dir on each node.
   */
  public boolean createDirInNodes(String[] nodes, String dir)
    throws ClusterException
  {
    return copyToNodes(nodes, dir, false);
  }

  /**
   * Copies the contents of the folder dir into the same folder on each node.
   */
  public boolean copyDirContentsToNodes(String[] nodes, String dir)
    throws ClusterException
  {
    return copyToNodes(nodes, dir, true);
  }

  /**
   * Copies the folder dir with its contents to each node. The stand-in copies
   * directly and needs no tar file in tmpDir.
   */
  public boolean copyFilesByTar(String[] nodes, String dir, String tmpDir)
    throws ClusterException
  {
    return copyToNodes(nodes, dir, true);
  }

  private boolean copyToNodes(String[] nodes, String dir, boolean withContents)
    throws ClusterException
  {
    if (System.getProperty(Cluster.NODES_DIR) == null)
      throw new ClusterException("The system property " + Cluster.NODES_DIR + " is not set.");

    File source = new File(dir);
    if (!source.isDirectory())
      return false;

    try
    {
      for (int i=0; i<nodes.length; i++)
      {
        Path target = Cluster.onNode(nodes[i], source).toPath();
        Files.createDirectories(target);

        if (!withContents)
          continue;

        Stream<Path> paths = Files.walk(source.toPath());
        try
        {
          Iterator<Path> it = paths.iterator();
          while (it.hasNext())
          {
            Path path = it.next();
            Path copy = target.resolve(source.toPath().relativize(path).toString());
            if (Files.isDirectory(path))
              Files.createDirectories(copy);
            else
              Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
          }
        }
        finally
        {
          paths.close();
        }
      }
    }
    catch (IOException e)
    {
      throw new ClusterException(e.toString());
    }
    return true;
  }
}
