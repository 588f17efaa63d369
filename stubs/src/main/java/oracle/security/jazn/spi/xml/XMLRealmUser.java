/*
 * Stand-in for Oracle's JAZN, which can't be had here (see README.md).
 * A <user> element of the stand-in's jazn.xml; JAZNConfig.persist() writes its changes.
 */
package oracle.security.jazn.spi.xml;

import oracle.security.jazn.realm.RealmUser;
import org.w3c.dom.Element;

public class XMLRealmUser extends RealmUser
{
  private Element element;

  public XMLRealmUser(Element element)
  {
    this.element = element;
  }

  public boolean isDeactivated()
  {
    return Boolean.valueOf(element.getAttribute("deactivated")).booleanValue();
  }

  public void setDeactivated(boolean deactivated)
  {
    element.setAttribute("deactivated", String.valueOf(deactivated));
  }

  /**
   * Sets the password without checking it against a password policy.
   */
  public void setCredentialsNoCheck(String password)
  {
    element.setAttribute("credentials", password);
  }
}
