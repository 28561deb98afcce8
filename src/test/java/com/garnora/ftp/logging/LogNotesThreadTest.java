/*
 * Tests LogNotesThread, which writes each logged message as a document in the log database on its
 * own thread. The tests check the items of a written entry and that a write failing while the log
 * folder is missing does not stop later writes. They also check that without a log database the
 * message goes to standard output.
 */
package com.garnora.ftp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnora.ftp.PluginFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Test;

public class LogNotesThreadTest {

  /**
   * The tests read the log right after this, so they rely on shutdown letting queued entries be
   * written before the thread ends; join gives it up to ten seconds.
   */
  private static void logAndShutdown(Level level, String message, Throwable t) throws Exception {
    LogNotesThread logThread = new LogNotesThread();
    logThread.start();
    logThread.log(level, message, t);
    logThread.shutdown();
    logThread.join(10000);
  }

  @Test
  public void writesALogEntryDocument() throws Exception {
    PluginFixture domino = new PluginFixture();
    logAndShutdown(Level.SEVERE, "disk full", new IOException("no space"));
    List<Properties> entries = domino.logEntries();
    assertEquals(1, entries.size());
    Properties entry = entries.get(0);
    assertEquals("LogEntry", entry.getProperty("Form"));
    assertEquals("CN=Srv1/O=Acme", entry.getProperty("Server"));
    // 1000 is the int value of Level.SEVERE.
    assertEquals("1000", entry.getProperty("Level"));
    assertEquals("disk full", entry.getProperty("Message"));
    // Only the start of the text is compared, so anything the item holds after the exception's own
    // line is not checked.
    assertTrue(entry.getProperty("Exception").startsWith("java.io.IOException: no space"));
    // parse throws if Created is not an ISO local date-time, which fails the test.
    LocalDateTime.parse(entry.getProperty("Created"));
  }

  @Test
  public void goesOnAfterAFailedWrite() throws Exception {
    PluginFixture domino = new PluginFixture();
    LogNotesThread logThread = new LogNotesThread();
    logThread.start();
    logThread.log(Level.INFO, "first", null);
    assertTrue(domino.waitForLog("first"));
    File away = new File(domino.dataDir, "away.nsf");
    // While the folder is away, "lost" cannot be written there; the 500 ms sleep gives the thread
    // time to try before the folder comes back.
    domino.logDb.renameTo(away);
    logThread.log(Level.INFO, "lost", null);
    Thread.sleep(500);
    away.renameTo(domino.logDb);
    logThread.log(Level.INFO, "kept", null);
    assertTrue(domino.waitForLog("kept"));
    logThread.shutdown();
    logThread.join(10000);
  }

  @Test
  public void printsWithoutALogDatabase() throws Exception {
    PluginFixture domino = new PluginFixture();
    // delete succeeds only because the log folder is still empty here, and without the folder the
    // log database lookup gives null.
    domino.logDb.delete();
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on, and System.out is restored in finally so a failure does not leave later
    // tests writing into this buffer.
    System.setOut(new PrintStream(out, true));
    try {
      logAndShutdown(Level.INFO, "hello", null);
    } finally {
      System.setOut(stdout);
    }
    // Only the end of the output is compared, because the test does not fix what precedes "INFO -
    // hello".
    assertTrue(out.toString(), out.toString().trim().endsWith("INFO - hello"));
  }
}
