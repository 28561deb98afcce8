// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * A session on this machine's data directory; every server name means this machine.
 */
public class Session {
  private final File m_dataDir;

  Session(File dataDir) {
    m_dataDir = dataDir;
  }

  /**
   * Reads a key=value line of notes.ini in the data directory, at each call.
   */
  public String getEnvironmentString(String name) throws NotesException {
    File ini = new File(m_dataDir, "notes.ini");
    if (ini.isFile()) {
      try {
        for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
          int iPos = line.indexOf('=');
          if (iPos>0 && line.substring(0, iPos).trim().equalsIgnoreCase(name)) {
            return line.substring(iPos+1).trim();
          }
        }
      } catch (IOException e) {
        throw new NotesException("Could not read "+ini, e);
      }
    }
    return "Directory".equalsIgnoreCase(name) ? m_dataDir.getPath() : "";
  }

  public String getEnvironmentString(String name, boolean isSystem) throws NotesException {
    return getEnvironmentString(name);
  }

  public String getServerName() throws NotesException {
    return getEnvironmentString("ServerName");
  }

  public Name createName(String name) throws NotesException {
    return new Name(name);
  }

  public DateTime createDateTime(Date date) throws NotesException {
    return new DateTime(date);
  }

  /**
   * The stand-in keeps passwords as written.
   */
  public boolean verifyPassword(String password, String stored) throws NotesException {
    return stored.equals(password);
  }

  /**
   * A database is the folder of that path in the data directory; null when it does not exist.
   */
  public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
    File dir = new File(m_dataDir, path);
    return dir.isDirectory() ? new Database(dir) : null;
  }

  public void recycle() throws NotesException {
  }
}
