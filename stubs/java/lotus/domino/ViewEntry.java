// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.util.Vector;

public class ViewEntry {
  private final Document m_doc;
  private final Vector<String> m_values;

  ViewEntry(Document doc, Vector<String> values) {
    m_doc = doc;
    m_values = values;
  }

  String getKey() {
    return m_values.isEmpty() ? "" : m_values.get(0);
  }

  Document getDocument() {
    return m_doc;
  }

  /**
   * The key of the entry: a List for a multi-value item.
   */
  public Vector<Object> getColumnValues() throws NotesException {
    Vector<Object> columnValues = new Vector<Object>();
    columnValues.add(m_values.size()==1 ? m_values.get(0) : m_values);
    return columnValues;
  }

  public boolean isValid() throws NotesException {
    return m_doc.isValid();
  }

  public void setPreferJavaDates(boolean flag) throws NotesException {
  }

  public void recycle() throws NotesException {
  }
}
