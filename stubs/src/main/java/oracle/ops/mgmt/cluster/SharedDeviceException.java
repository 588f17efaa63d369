/*
 * Stand-in for Oracle's cluster commands, which can't be had here (see README.md).
 * Thrown when a path to test for sharing does not exist here, or cannot be resolved.
 */
package oracle.ops.mgmt.cluster;

public class SharedDeviceException extends Exception
{
  public SharedDeviceException(String message)
  {
    super(message);
  }
}
