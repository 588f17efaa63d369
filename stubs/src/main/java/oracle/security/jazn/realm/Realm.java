/*
 * Stand-in for Oracle's JAZN, which can't be had here (see README.md).
 * A <realm> element of the stand-in's jazn.xml; it is its own user manager.
 */
package oracle.security.jazn.realm;

import oracle.security.jazn.spi.xml.XMLRealmUser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Realm
{
  private Element element;

  public Realm(Element element)
  {
    this.element = element;
  }

  public Realm getUserManager()
  {
    return this;
  }

  /**
   * Returns the realm's user marked admin="true", or null when there is none.
   */
  public RealmUser getAdminUser()
  {
    NodeList users = element.getElementsByTagName("user");
    for (int i=0; i<users.getLength(); i++)
    {
      Element user = (Element)users.item(i);
      if (Boolean.valueOf(user.getAttribute("admin")).booleanValue())
        return new XMLRealmUser(user);
    }
    return null;
  }
}
