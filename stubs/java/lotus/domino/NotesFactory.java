// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

import java.io.File;

public class NotesFactory {

  /**
   * The data directory is the folder that the system property notes.data.dir names, read at each
   * call; the working directory when unset.
   */
  public static Session createSession() throws NotesException {
    return new Session(new File(System.getProperty("notes.data.dir", "")).getAbsoluteFile());
  }
}
