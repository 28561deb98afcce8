// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class Item {
  private final String m_value;

  Item(String value) {
    m_value = value;
  }

  /**
   * Null when the value is no ISO-8601 local date-time.
   */
  public DateTime getDateTimeValue() throws NotesException {
    try {
      return new DateTime(Date.from(LocalDateTime.parse(m_value.trim()).atZone(ZoneId.systemDefault()).toInstant()));
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  public void setNames(boolean flag) throws NotesException {
  }
}
