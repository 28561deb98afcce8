// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.util.Date;

public class DateTime {
  private final Date m_date;

  DateTime(Date date) {
    m_date = date;
  }

  public Date toJavaDate() throws NotesException {
    return m_date;
  }

  public void recycle() throws NotesException {
  }
}
