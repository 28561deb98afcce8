/*
 * Adds an mftp console command whose first argument selects start, stop or restart of the shared
 * FTP server; any other argument prints the help text.
 */
package com.garnora.ftp.internal;

import com.garnora.ftp.controller.FTPController;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class FTPCommandProvider implements CommandProvider {

  /**
   * OSGi command to start/stop/restart FTP server
   * 
   * @param ci command interpreter
   */
  public void _mftp(CommandInterpreter ci) {
    // Methods named with a leading underscore are exposed as console commands; nextArgument
    // returns null when no argument follows, which falls through to the help branch.
    String command=ci.nextArgument();
    if ("start".equals(command)) {
      try {
        // isRunning and startServer are separate synchronized calls, so this check only picks the
        // message; startServer itself also ignores a repeat start.
        if (FTPController.isRunning()) {
          ci.println("Server is already running.");
        } else {
          ci.println("Starting server");
          FTPController.startServer();
          ci.println("Server started.");
        }
      } catch (Exception e) {
        // Errors are printed to the console rather than thrown back to the interpreter.
        ci.printStackTrace(e);
      }
    }
    else if ("stop".equals(command)) {
      try {
        if (FTPController.isRunning()) {
          ci.println("Stopping server");
          FTPController.stopServer();
          ci.println("Server stopped.");
        } else {
          ci.println("Server is not running.");
        }
      } catch (Exception e) {
        ci.printStackTrace(e);
      }
    }
    else if ("restart".equals(command)) {
    	try {
				ci.println("Restarting server");
			    // Restart stops and rebuilds whether or not the server was running, so it picks up
			    // a changed configuration.
			    FTPController.restartServer();
			    ci.println("Server restarted.");
    	} catch (Exception e) {
    		ci.printStackTrace(e);
				}
    }
    else {
      ci.println(getHelp());
    }

  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
   */
  public String getHelp() {
    return
    "---Acme FTP Server Commands---\n" +
    "\tmftp start - starts the server (server is automatically started on HTTP startup)\n" +
    "\tmftp stop - stops the server (server is automatically stopped on HTTP shutdown)\n" +
    "\tmftp restart - restarts the server and reloads the configuration\n";
  }

}
