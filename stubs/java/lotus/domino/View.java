// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the documents of its database that have its item, sorted by that item's first value,
 * read anew at each call.
 */
public class View {
  private final Database m_db;
  private final String m_itemName;

  View(Database db, String itemName) {
    m_db = db;
    m_itemName = itemName;
  }

  List<ViewEntry> getEntries() throws NotesException {
    List<ViewEntry> entries = new ArrayList<ViewEntry>();
    for (Document doc : m_db.getAllDocuments()) {
      if (doc.getFirstItem(m_itemName)!=null) {
        entries.add(new ViewEntry(doc, doc.getItemValue(m_itemName)));
      }
    }
    entries.sort((a, b) -> a.getKey().compareToIgnoreCase(b.getKey()));
    return entries;
  }

  /**
   * Ignores case. Every caller asks for an exact match, so no other match is made.
   */
  public Document getDocumentByKey(String key, boolean exact) throws NotesException {
    for (ViewEntry entry : getEntries()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        return entry.getDocument();
      }
    }
    return null;
  }

  public ViewNavigator createViewNav() throws NotesException {
    return new ViewNavigator(getEntries());
  }

  public void setAutoUpdate(boolean flag) throws NotesException {
  }
}
