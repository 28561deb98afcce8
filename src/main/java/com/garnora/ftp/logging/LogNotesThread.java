/*
 * Writes log entries on a dedicated Notes thread: log() and shutdown() only enqueue, and runNotes
 * drains the queue in order. Each entry becomes a LogEntry document in the database found by
 * FTPDbLocator, or a console line when no log database is found. A ShutdownLogData marker ends the
 * loop, so entries queued before shutdown are still written and any queued after it are never
 * read.
 */
package com.garnora.ftp.logging;

import com.garnora.ftp.config.nsf.FTPDbLocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

public class LogNotesThread extends NotesThread {

  /**
   * Holder for one queued entry; log() fills its fields before it is enqueued.
   */
  private static class LogData {
    public Level m_level;
    public String m_message;
    public Throwable m_exception;
  }
  
  /**
   * Marker type, recognised only by its class; its fields stay null.
   */
  private static class ShutdownLogData extends LogData {
  }
  
  /**
   * Default capacity is Integer.MAX_VALUE, so add in log() and shutdown() does not block the
   * caller.
   */
  private BlockingQueue<LogData> m_pendingLogEntries = new LinkedBlockingQueue<LogData>();
  
  public LogNotesThread() {
    super("Acme FTP server log thread");
  }
  
  public void log(Level level, String message, Throwable t) {
    LogData data = new LogData();
    data.m_level = level;
    data.m_message = message;
    data.m_exception = t;
    m_pendingLogEntries.add(data);
  }
  
  public void shutdown() {
    m_pendingLogEntries.add(new ShutdownLogData());
  }

  @Override
  public void runNotes() throws NotesException {
    // The session, database and server name are obtained once on this thread and reused for every
    // entry until shutdown.
    Session session = NotesFactory.createSession();
    Database logDb = FTPDbLocator.getLogDatabase(session);
    
    Name serverName = session.createName(session.getServerName());
    
    // An interrupt or a failed write only restarts the wait; the loop ends only on the shutdown
    // marker.
    while (true) {
      try {
        LogData data;
        while (! ((data = m_pendingLogEntries.take()) instanceof ShutdownLogData)) {
          Level level = data.m_level;
          String message = data.m_message;
          Throwable t = data.m_exception;
          String exceptionAsString = null;
          if (t != null) {
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            // The full stack trace is rendered into a string so it can be stored as one text item
            // or printed after the message.
            t.printStackTrace(pWriter);
            exceptionAsString = sWriter.toString();
          }
          
          if (logDb==null) {
            System.out.println(new Date().toString()+" "+level.getLocalizedName()+" - "+message+(exceptionAsString==null || exceptionAsString.length()==0 ? "" : ("\n"+exceptionAsString)));
          } else {
            Document logDoc = logDb.createDocument();
            logDoc.replaceItemValue("Form", "LogEntry");
            
            Item serverNameItm = logDoc.replaceItemValue("Server", serverName.getCanonical());
            // Flagging the item as names makes Notes treat the canonical server name as a name
            // value.
            serverNameItm.setNames(true);
            
      			DateTime ndtNow = session.createDateTime(new Date());
      			logDoc.replaceItemValue("Created", ndtNow);
      			// recycle frees the native handle behind each Notes object as soon as it has been
      			// written.
      			ndtNow.recycle();
      			
      			// Stored as the numeric level, so INFO becomes 800 and SEVERE 1000.
      			logDoc.replaceItemValue("Level", level.intValue());
      			logDoc.replaceItemValue("Message", message);
      			
      			if (exceptionAsString!=null) {
      			  logDoc.replaceItemValue("Exception", exceptionAsString);
      			}
      			logDoc.save();
      			logDoc.recycle();
          }
        }
        // shutdown requested
        break;
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (NotesException e) {
        e.printStackTrace();
      }
    }
    // Reached only after the shutdown marker has been taken from the queue.
    session.recycle();
  }

}
