// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.util.List;

public class ViewNavigator {
  private final List<ViewEntry> m_entries;
  private int m_position;

  ViewNavigator(List<ViewEntry> entries) {
    m_entries = entries;
  }

  public ViewEntry getFirstDocument() throws NotesException {
    m_position = 0;
    return getNextDocument();
  }

  public ViewEntry getNextDocument() throws NotesException {
    return m_position<m_entries.size() ? m_entries.get(m_position++) : null;
  }

  public void setCacheGuidance(int maxEntries, int readMode) throws NotesException {
  }

  public void recycle() throws NotesException {
  }
}
