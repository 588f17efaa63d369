/*
 * Stand-in for Oracle's cluster commands, which can't be had here (see README.md).
 * Thrown when a node list is empty or names a node that does not exist.
 */
package oracle.ops.mgmt.cluster;

public class InvalidNodeListException extends Exception
{
  public InvalidNodeListException(String message)
  {
    super(message);
  }
}
