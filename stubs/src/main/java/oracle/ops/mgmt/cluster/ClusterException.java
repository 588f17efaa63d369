/*
 * Stand-in for Oracle's cluster commands, which can't be had here (see README.md).
 * Thrown when a cluster command could not run.
 */
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception
{
  public ClusterException(String message)
  {
    super(message);
  }
}
