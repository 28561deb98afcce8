/*
 * Checks that NSFDataConnectionConfiguration reads the config document keyed by this server's
 * name, with the plug-in started by the fixture around each test. The tests cover the port,
 * passive settings, idle time and blocked lists, including malformed list entries. They also cover
 * the fallbacks when the document is for another server or the config database is gone.
 */
package com.garnora.ftp.connection.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnora.ftp.PluginFixture;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NSFDataConnectionConfigurationTest {
  private PluginFixture domino;

  @Before
  public void startPlugin() throws Exception {
    domino = new PluginFixture();
    domino.start();
  }

  @After
  public void stopPlugin() throws Exception {
    domino.stop();
  }

  @Test
  public void readsThisServersConfigDocument() throws Exception {
    domino.config("Enabled=1", "Port=2121", "PassivePorts=30000-30009", "PassiveAddress=127.0.0.3",
        "PassiveExternalAddress=127.0.0.4", "IdleTime=60",
        "BlockedAddresses=127.0.0.5; ;[::1",
        "BlockedSubnets=127.1.0.0/16;127.2.0.0;127.3.0.0/x; ");
    NSFDataConnectionConfiguration config = new NSFDataConnectionConfiguration();
    assertTrue(config.isEnabled());
    assertEquals(2121, config.getPort());
    assertEquals("30000-30009", config.getPassivePorts());
    assertEquals("127.0.0.3", config.getPassiveAddress());
    assertEquals("127.0.0.4", config.getPassiveExernalAddress());
    assertEquals(60, config.getIdleTime());
    assertTrue(config.isBlocked(InetAddress.getByName("127.0.0.5")));
    assertTrue(config.isBlocked(InetAddress.getByName("127.1.255.1")));
    assertFalse(config.isBlocked(InetAddress.getByName("127.0.0.6")));
    assertFalse(config.isBlocked(InetAddress.getByName("127.2.0.0")));
    assertFalse(config.isBlocked(InetAddress.getByName("127.3.0.0")));
  }

  @Test
  public void isEnabledOnlyByEnabledOne() throws Exception {
    // Only the number 1 enables; "true" reads as integer 0, so the configuration stays disabled.
    domino.config("Enabled=true");
    NSFDataConnectionConfiguration config = new NSFDataConnectionConfiguration();
    assertFalse(config.isEnabled());
    // With no Port item the port falls back to 2221.
    assertEquals(2221, config.getPort());
  }

  @Test
  public void staysDisabledWithoutDatabaseOrConfigDocument() throws Exception {
    // No config document exists yet, so this construction runs on defaults.
    NSFDataConnectionConfiguration config = new NSFDataConnectionConfiguration();
    assertFalse(config.isEnabled());
    InetAddress address = InetAddress.getByName("127.0.0.5");
    assertFalse(config.isBlocked(address));
    domino.config("BlockedAddresses=127.0.0.5");
    // The document written after construction is only seen once reloadBlockedNetworks rereads it.
    config.reloadBlockedNetworks();
    assertTrue(config.isBlocked(address));
    // Overwrites the document with another server's key, which does not count as this server's
    // config.
    PluginFixture.write(domino.configDb, "config.properties", "Server=Srv2/Acme", "Enabled=1");
    assertFalse(new NSFDataConnectionConfiguration().isEnabled());
    // Renaming the folder makes the config database missing; construction still succeeds and stays
    // disabled.
    domino.configDb.renameTo(new File(domino.dataDir, "gone.nsf"));
    assertFalse(new NSFDataConnectionConfiguration().isEnabled());
  }
}
