// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

public class NotesThread extends Thread {

  public NotesThread(String name) {
    super(name);
  }

  public static void sinitThread() {
  }

  public static void stermThread() {
  }

  @Override
  public void run() {
    try {
      runNotes();
    } catch (NotesException e) {
      e.printStackTrace();
    }
  }

  public void runNotes() throws NotesException {
  }
}
