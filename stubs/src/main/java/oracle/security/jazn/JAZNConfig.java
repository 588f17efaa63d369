/*
 * Stand-in for Oracle's JAZN, which can't be had here (see README.md).
 * It reads and writes a jazn.xml file of its own plain format:
 *
 *   <jazn default-realm="NAME">
 *     <realm name="NAME">
 *       <user name="oc4jadmin" admin="true" deactivated="true" credentials=""/>
 *     </realm>
 *   </jazn>
 *
 * The configuration is its own realm manager and JAZN provider.
 */
package oracle.security.jazn;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.security.jazn.realm.Realm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JAZNConfig
{
  private File file;
  private Document document;

  public JAZNConfig(String fileName)
    throws Exception
  {
    file = new File(fileName);
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  public String getDefaultRealm()
  {
    return document.getDocumentElement().getAttribute("default-realm");
  }

  public JAZNConfig getRealmManager()
  {
    return this;
  }

  /**
   * Returns the realm of the given name, or null when there is none.
   */
  public Realm getRealm(String name)
  {
    NodeList realms = document.getElementsByTagName("realm");
    for (int i=0; i<realms.getLength(); i++)
    {
      Element realm = (Element)realms.item(i);
      if (realm.getAttribute("name").equals(name))
        return new Realm(realm);
    }
    return null;
  }

  public JAZNConfig getJAZNProvider()
  {
    return this;
  }

  /**
   * Writes the configuration, with its changes, back to its file.
   */
  public void persist()
    throws Exception
  {
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
  }
}
