// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

/**
 * A hierarchical name: CN=Srv1/O=Acme and Srv1/Acme are the same name.
 */
public class Name {
  private final String[] m_parts;

  Name(String name) {
    m_parts = name==null ? new String[0] : name.split("/");
    for (int i=0; i<m_parts.length; i++) {
      m_parts[i] = m_parts[i].substring(m_parts[i].indexOf('=')+1).trim();
    }
  }

  public String getAbbreviated() throws NotesException {
    return String.join("/", m_parts);
  }

  public String getCanonical() throws NotesException {
    if (m_parts.length<2) {
      return getAbbreviated();
    }
    StringBuilder canonical = new StringBuilder("CN=").append(m_parts[0]);
    for (int i=1; i<m_parts.length-1; i++) {
      canonical.append("/OU=").append(m_parts[i]);
    }
    return canonical.append("/O=").append(m_parts[m_parts.length-1]).toString();
  }

  public void recycle() throws NotesException {
  }
}
