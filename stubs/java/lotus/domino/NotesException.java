// Stand-in for the Domino server's Java API (lotus.domino), which can't be had here.
package lotus.domino;

public class NotesException extends Exception {

  public NotesException(String message, Throwable cause) {
    super(message, cause);
  }
}
