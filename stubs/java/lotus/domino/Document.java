// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * A document is a properties file; the values of a multi-value item are separated by ";", and
 * dates are written as ISO-8601 local date-times.
 */
public class Document {
  private final File m_file;
  private final Properties m_items = new Properties();

  Document(File file) throws NotesException {
    m_file = file;
    if (file.isFile()) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        m_items.load(reader);
      } catch (IOException e) {
        throw new NotesException("Could not read document "+file, e);
      }
    }
  }

  /**
   * Every value comes back as a String split on ";", whereas the Domino API returns numbers as
   * Double and dates as DateTime in this Vector.
   */
  public Vector<String> getItemValue(String name) throws NotesException {
    String value = m_items.getProperty(name);
    return value==null ? new Vector<String>() : new Vector<String>(Arrays.asList(value.split(";")));
  }

  public String getItemValueString(String name) throws NotesException {
    Vector<String> values = getItemValue(name);
    return values.isEmpty() ? "" : values.get(0);
  }

  public int getItemValueInteger(String name) throws NotesException {
    try {
      return Integer.parseInt(getItemValueString(name).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public Item getFirstItem(String name) throws NotesException {
    return m_items.containsKey(name) ? new Item(getItemValueString(name)) : null;
  }

  /**
   * Takes a String, an Integer or a DateTime.
   */
  public Item replaceItemValue(String name, Object value) throws NotesException {
    String text = value instanceof DateTime
        ? LocalDateTime.ofInstant(((DateTime) value).toJavaDate().toInstant(), ZoneId.systemDefault()).toString()
        : value.toString();
    m_items.setProperty(name, text);
    return new Item(text);
  }

  public boolean save() throws NotesException {
    try (Writer writer = Files.newBufferedWriter(m_file.toPath(), StandardCharsets.UTF_8)) {
      m_items.store(writer, null);
      return true;
    } catch (IOException e) {
      throw new NotesException("Could not write document "+m_file, e);
    }
  }

  public boolean isValid() throws NotesException {
    return m_file.isFile();
  }

  /**
   * Does nothing here; in Domino, recycle frees the object's native memory.
   */
  public void recycle() throws NotesException {
  }
}
