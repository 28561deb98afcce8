/*
 * Tests NSFUserManager directly, without FTP traffic, against user documents written by the
 * fixture. It covers login by name and password and the refusal of wrong passwords, unknown names,
 * disabled users, users outside their time window and users with an empty directory. It also
 * covers blocked addresses, anonymous access and the listing of user names and admin status. The
 * manager is built after start on a fresh NSFDataConnectionConfiguration.
 */
package com.garnora.ftp.users.nsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnora.ftp.PluginFixture;
import com.garnora.ftp.connection.nsf.NSFDataConnectionConfiguration;

import java.io.File;
import java.net.InetAddress;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.UserMetadata;
import org.apache.ftpserver.usermanager.impl.WriteRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NSFUserManagerTest {
  private PluginFixture domino;
  private NSFUserManager users;

  @Before
  public void startPlugin() throws Exception {
    domino = new PluginFixture();
    // Enabled=0 leaves the configuration disabled; user logins are still checked below.
    domino.config("Enabled=0");
    domino.user("alice", "Password=secret", "Enabled=1", "Directory=alice", "Perm_canWrite=1");
    domino.user("carol", "Password=secret", "Enabled=0", "Directory=carol");
    // dave's window closed on 2000-01-02, so he is refused now, while erin's empty Until leaves
    // her window open, so she gets in.
    domino.user("dave", "Password=secret", "Enabled=1", "Directory=dave", "TimeControlledAccess=1",
        "TimeControlledAccessFrom=2000-01-01T00:00", "TimeControlledAccessUntil=2000-01-02T00:00");
    domino.user("erin", "Password=secret", "Enabled=1", "Directory=erin", "TimeControlledAccess=1",
        "TimeControlledAccessFrom=2000-01-01T00:00", "TimeControlledAccessUntil=");
    // An empty Directory makes frank's login fail.
    domino.user("frank", "Password=secret", "Enabled=1", "Directory=");
    domino.start();
    users = new NSFUserManager(new NSFDataConnectionConfiguration());
  }

  @After
  public void stopPlugin() throws Exception {
    domino.stop();
  }

  /**
   * The client address goes in the metadata, which is what the blocked-address check below depends
   * on.
   */
  private static Authentication login(String name, String password, String address) throws Exception {
    UserMetadata metadata = new UserMetadata();
    metadata.setInetAddress(InetAddress.getByName(address));
    return new UsernamePasswordAuthentication(name, password, metadata);
  }

  private void assertRefused(Authentication authentication) {
    try {
      users.authenticate(authentication);
      fail("granted");
    } catch (AuthenticationFailedException expected) {
    }
  }

  @Test
  public void authenticatesEnabledUsersByPassword() throws Exception {
    assertNotNull(users.authenticate(login("erin", "secret", "127.0.0.1")));
    User alice = users.authenticate(login("alice", "secret", "127.0.0.1"));
    assertEquals("alice", alice.getName());
    // The home is domino/mftp/<Directory> under the data directory, with a trailing separator.
    assertEquals(new File(domino.dataDir, "domino/mftp/alice").getPath()+File.separator, alice.getHomeDirectory());
    // In Apache FtpServer, authorize returns null for a denied request; alice has Perm_canWrite=1.
    assertNotNull(alice.authorize(new WriteRequest()));

    assertRefused(login("alice", "wrong", "127.0.0.1"));
    // A prefix of a user name does not match, because the lookup needs the whole key.
    assertRefused(login("ali", "secret", "127.0.0.1"));
    assertRefused(login("nobody", "secret", "127.0.0.1"));
    assertRefused(login("carol", "secret", "127.0.0.1"));
    assertRefused(login("dave", "secret", "127.0.0.1"));
    assertRefused(login("frank", "secret", "127.0.0.1"));
  }

  @Test
  public void refusesBlockedAddressesAtTheNextLogin() throws Exception {
    // The config is rewritten after the manager was built, and the refusals below show it is
    // reread at the next authenticate.
    domino.config("Enabled=0", "BlockedAddresses=127.0.0.5", "BlockedSubnets=127.1.0.0/16");
    assertRefused(login("alice", "secret", "127.0.0.5"));
    assertRefused(login("alice", "secret", "127.1.0.9"));
    assertNotNull(users.authenticate(login("alice", "secret", "127.0.0.6")));
  }

  @Test
  public void grantsAnonymousOnlyWithAnAnonymousUser() throws Exception {
    assertFalse(users.hasAnonymousUser());
    assertRefused(new AnonymousAuthentication());
    // The new user document is picked up without rebuilding the manager.
    domino.user("Anonymous", "Enabled=1", "Directory=pub");
    assertTrue(users.hasAnonymousUser());
    assertEquals("Anonymous", users.authenticate(new AnonymousAuthentication()).getName());
  }

  @Test
  public void listsTheUsersOfTheConfigDatabase() throws Exception {
    // The names come sorted, and carol, dave and frank are listed even though they cannot log in.
    assertArrayEquals(new String[] {"alice", "carol", "dave", "erin", "frank"}, users.getAllUserNames());
    assertTrue(users.doesExist("alice"));
    // carol's document exists, but doesExist is false because she is disabled.
    assertFalse(users.doesExist("carol"));
    assertFalse(users.doesExist("nobody"));
    // admin counts as an admin although no such user document exists, while alice does not.
    assertTrue(users.isAdmin("admin"));
    assertFalse(users.isAdmin("alice"));
  }
}
