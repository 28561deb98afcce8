/*
 * Builds a throwaway Domino data directory for each test and runs the plug-in on it. The
 * constructor points notes.data.dir at a new temp folder, so every Session created afterwards
 * resolves notes.ini and its databases there. It seeds notes.ini with the server name and the two
 * lookup views of the config database. config and user then write documents as .properties files,
 * and start launches one shared OSGi framework and the activator. logEntries and waitForLog read
 * back what the log thread wrote, and stop needs a prior start because it uses the activator that
 * start creates.
 */
package com.garnora.ftp;

import com.garnora.ftp.config.nsf.FTPDbLocator;
import com.garnora.ftp.controller.FTPController;
import com.garnora.ftp.internal.FTPActivator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * A Domino data directory in a temporary folder, and the plug-in started on it with the
 * BundleContext of an embedded Equinox framework, as its host starts it.
 */
public class PluginFixture {
  /**
   * Shared by every fixture in the JVM: the first start call creates and starts it, nothing stops
   * it, and later tests reuse its bundle context.
   */
  private static Framework s_framework;

  public final File dataDir;
  public final File configDb;
  public final File logDb;
  private FTPActivator m_activator;

  public PluginFixture() throws IOException {
    dataDir = Files.createTempDirectory("notesdata").toFile();
    // The property is global, so the fixture created last decides which folder every later session
    // uses; a test must create its fixture before opening a session.
    System.setProperty("notes.data.dir", dataDir.getPath());
    configDb = new File(dataDir, FTPDbLocator.DEFAULT_CONFIG_PATH);
    logDb = new File(dataDir, FTPDbLocator.DEFAULT_LOG_PATH);
    // The log folder must exist before anything logs, since a database lookup for a missing folder
    // gives null; the config folder is created by the writes below.
    logDb.mkdirs();
    write(dataDir, "notes.ini", "ServerName=CN=Srv1/O=Acme");
    // Each view file names the item its view is keyed on: config documents are found by Server,
    // user documents by Name.
    write(configDb, "($lkConfigByServer).view", "Server");
    write(configDb, "($lkUsersByLogin).view", "Name");
  }

  public static void write(File dir, String name, String... lines) throws IOException {
    dir.mkdirs();
    Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
  }

  /**
   * The key item goes last, and Properties keeps the last value of a repeated key, so a caller's
   * item of the same name is overridden; writing the same name again replaces the whole document.
   */
  private void document(String name, String keyItem, String... items) throws IOException {
    List<String> lines = new ArrayList<String>(Arrays.asList(items));
    lines.add(keyItem);
    write(configDb, name+".properties", lines.toArray(new String[0]));
  }

  /**
   * Writes this server's config document.
   */
  public void config(String... items) throws IOException {
    // Srv1/Acme is the abbreviated form of CN=Srv1/O=Acme from notes.ini, and Name treats both as
    // the same name.
    document("config", "Server=Srv1/Acme", items);
  }

  public void user(String name, String... items) throws IOException {
    // Each user is one file named after the user; for example, user("bob") writes bob.properties
    // with Name=bob as its last line.
    document(name, "Name="+name, items);
  }

  /**
   * Starts the plug-in and waits until its server thread has read the configuration.
   */
  public BundleContext start() throws Exception {
    if (s_framework==null) {
      s_framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
          .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
      s_framework.start();
    }
    m_activator = new FTPActivator();
    m_activator.start(s_framework.getBundleContext());
    // Polls up to 500 times at 20 ms, about ten seconds; if the server never reports running, the
    // loop just ends and start returns without failing.
    for (int i=0; i<500 && !FTPController.isRunning(); i++) {
      Thread.sleep(20);
    }
    return s_framework.getBundleContext();
  }

  public void stop() throws Exception {
    // Only the activator stops; the framework keeps running for the next fixture.
    m_activator.stop(s_framework.getBundleContext());
  }

  public List<Properties> logEntries() throws IOException {
    List<Properties> entries = new ArrayList<Properties>();
    // Each .properties file in the log folder is one entry, and entries come back in no fixed
    // order.
    for (File file : logDb.listFiles((dir, name) -> name.endsWith(".properties"))) {
      Properties entry = new Properties();
      try (Reader reader = new FileReader(file)) {
        entry.load(reader);
      }
      entries.add(entry);
    }
    return entries;
  }

  /**
   * The log thread writes on its own; waits up to ten seconds for an entry with this message.
   */
  public boolean waitForLog(String message) throws Exception {
    // Each of the 500 rounds rereads every file, so an entry written during the wait is found on
    // the next pass.
    for (int i=0; i<500; i++) {
      for (Properties entry : logEntries()) {
        if (message.equals(entry.getProperty("Message"))) {
          return true;
        }
      }
      Thread.sleep(20);
    }
    return false;
  }

  public static int freePort() throws IOException {
    // Port 0 makes the OS pick a free port; the socket closes on return, so the port is only known
    // to be free at that moment.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  public static boolean listening(int port) {
    // A successful connect means something accepts on that port; any IOException counts as not
    // listening.
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
