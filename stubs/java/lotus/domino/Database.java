// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A database is a folder: each document a .properties file in it, each view a file named
 * "<view name>.view" that holds the item its first, sorted column shows.
 */
public class Database {
  private final File m_dir;

  Database(File dir) {
    m_dir = dir;
  }

  public View getView(String name) throws NotesException {
    File viewFile = new File(m_dir, name+".view");
    if (!viewFile.isFile()) {
      return null;
    }
    try {
      return new View(this, new String(Files.readAllBytes(viewFile.toPath()), StandardCharsets.UTF_8).trim());
    } catch (IOException e) {
      throw new NotesException("Could not read view "+viewFile, e);
    }
  }

  public Document createDocument() throws NotesException {
    return new Document(new File(m_dir, UUID.randomUUID().toString().replace("-", "")+".properties"));
  }

  List<Document> getAllDocuments() throws NotesException {
    List<Document> docs = new ArrayList<Document>();
    File[] files = m_dir.listFiles((dir, name) -> name.endsWith(".properties"));
    for (File file : files==null ? new File[0] : files) {
      docs.add(new Document(file));
    }
    return docs;
  }
}
