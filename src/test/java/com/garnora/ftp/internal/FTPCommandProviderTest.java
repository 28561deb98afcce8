/*
 * Drives the mftp console command of the registered CommandProvider: start, stop and restart, and
 * the help text when no argument is given. A proxy CommandInterpreter feeds the arguments and
 * collects what is printed. Port checks confirm each command's effect, including that restart
 * picks up a port changed in the config document.
 */
package com.garnora.ftp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnora.ftp.PluginFixture;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class FTPCommandProviderTest {

  /**
   * Runs "mftp" with these arguments as the console does, and returns what it printed.
   */
  private static String mftp(FTPCommandProvider provider, String... args) {
    Iterator<String> argIter = Arrays.asList(args).iterator();
    StringBuilder out = new StringBuilder();
    provider._mftp((CommandInterpreter) Proxy.newProxyInstance(CommandInterpreter.class.getClassLoader(),
        new Class<?>[] {CommandInterpreter.class}, (proxy, method, methodArgs) -> {
          if (method.getName().equals("nextArgument")) {
            return argIter.hasNext() ? argIter.next() : null;
          }
          out.append(methodArgs[0]).append('\n');
          return null;
        }));
    return out.toString();
  }

  @Test
  public void startsStopsAndRestartsTheServer() throws Exception {
    PluginFixture domino = new PluginFixture();
    int port = PluginFixture.freePort();
    int newPort = PluginFixture.freePort();
    domino.config("Enabled=1", "Port="+port);
    BundleContext context = domino.start();
    try {
      FTPCommandProvider provider = (FTPCommandProvider) context.getService(context.getServiceReference(CommandProvider.class));
      // The fixture already started the server, so start only reports that it is running.
      assertEquals("Server is already running.\n", mftp(provider, "start"));
      assertEquals("Stopping server\nServer stopped.\n", mftp(provider, "stop"));
      assertFalse(PluginFixture.listening(port));
      assertEquals("Server is not running.\n", mftp(provider, "stop"));
      assertEquals("Starting server\nServer started.\n", mftp(provider, "start"));
      assertTrue(PluginFixture.listening(port));

      // Rewrites the config document in place; restart rereads it, so the server moves from port
      // to newPort.
      domino.config("Enabled=1", "Port="+newPort);
      assertEquals("Restarting server\nServer restarted.\n", mftp(provider, "restart"));
      assertTrue(PluginFixture.listening(newPort));
      assertFalse(PluginFixture.listening(port));

      // With no arguments, nextArgument returns null at once and the command prints its help.
      assertEquals(provider.getHelp()+"\n", mftp(provider));
    } finally {
      domino.stop();
    }
  }
}
