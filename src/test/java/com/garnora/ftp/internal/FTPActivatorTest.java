/*
 * Runs the plug-in end to end: it writes a config with free ports and two users sharing one home
 * folder, starts the activator and drives the server with an Apache Commons Net FTP client. It
 * checks the write permission, the passive port, that uploads land under domino/mftp in the data
 * directory and the startup log entry. It also checks that stop closes the control port.
 */
package com.garnora.ftp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnora.ftp.PluginFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

public class FTPActivatorTest {

  /**
   * Asserts the login, then switches to passive mode so each transfer connects to the server's
   * passive port.
   */
  private static FTPClient login(int port, String user, String password) throws Exception {
    FTPClient client = new FTPClient();
    client.connect("127.0.0.1", port);
    assertTrue(client.login(user, password));
    client.enterLocalPassiveMode();
    return client;
  }

  @Test
  public void servesTheConfiguredUsersUntilStopped() throws Exception {
    PluginFixture domino = new PluginFixture();
    int port = PluginFixture.freePort();
    // Only one passive port is configured, so getPassivePort must return exactly this one.
    int passivePort = PluginFixture.freePort();
    domino.config("Enabled=1", "Port="+port, "PassivePorts="+passivePort);
    domino.user("alice", "Password=secret", "Enabled=1", "Directory=shared", "Perm_canWrite=1");
    domino.user("bob", "Password=builder", "Enabled=1", "Directory=shared");
    domino.start();
    try {
      FTPClient alice = login(port, "alice", "secret");
      assertTrue(alice.storeFile("hello.txt", new ByteArrayInputStream("hello".getBytes())));
      assertEquals(passivePort, alice.getPassivePort());
      alice.disconnect();

      // A second login finds the first one's files in the same home.
      FTPClient bob = login(port, "bob", "builder");
      ByteArrayOutputStream download = new ByteArrayOutputStream();
      assertTrue(bob.retrieveFile("hello.txt", download));
      assertEquals("hello", download.toString());
      // bob has no Perm_canWrite item, so his upload is refused.
      assertFalse(bob.storeFile("bob.txt", new ByteArrayInputStream("bob".getBytes())));
      bob.disconnect();
      // Directory=shared resolves to domino/mftp/shared under the data directory.
      assertTrue(new File(domino.dataDir, "domino/mftp/shared/hello.txt").isFile());

      assertTrue(domino.waitForLog("Acme FTP running on port "+port));
    } finally {
      domino.stop();
    }
    // Checked after stop: nothing may still accept on the control port.
    assertFalse(PluginFixture.listening(port));
  }
}
