/*
 * Checks that FTPDbLocator opens the config and log databases named by the mndFTPConfig and
 * mndFTPLog entries of notes.ini, with or without a server prefix, falls back to the default paths
 * when they are unset, and gives null for a database that does not exist.
 */
package com.garnora.ftp.config.nsf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garnora.ftp.PluginFixture;

import java.io.File;

import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.Test;

public class FTPDbLocatorTest {

  @Test
  public void locatesTheDatabasesThatNotesIniNames() throws Exception {
    PluginFixture domino = new PluginFixture();
    Session session = NotesFactory.createSession();
    // Unset: the default files, told apart by the view only the config database has.
    assertNotNull(FTPDbLocator.getConfigDatabase(session).getView("($lkConfigByServer)"));
    assertNull(FTPDbLocator.getLogDatabase(session).getView("($lkConfigByServer)"));

    // A database is a folder, so creating ftp/other.nsf makes each of the three location forms
    // below resolvable.
    new File(domino.dataDir, "ftp/other.nsf").mkdirs();
    for (String location : new String[] {"Srv2/Acme!!ftp/other.nsf", "!!ftp/other.nsf", "ftp/other.nsf"}) {
      PluginFixture.write(domino.dataDir, "notes.ini", "mndFTPConfig="+location, "mndFTPLog="+location);
      assertNotNull(location, FTPDbLocator.getConfigDatabase(session));
      assertNotNull(location, FTPDbLocator.getLogDatabase(session));
    }
    // notes.ini is overwritten with just this line, and missing.nsf has no folder, so the lookup
    // must give null.
    PluginFixture.write(domino.dataDir, "notes.ini", "mndFTPConfig=Srv2/Acme!!missing.nsf");
    assertNull(FTPDbLocator.getConfigDatabase(session));
  }
}
