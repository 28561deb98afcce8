/*
 * Plug-in lifecycle hook that starts a background log thread, registers the console command
 * provider and starts the FTP server on a separate thread, then tears these down on stop. The
 * static instance is what gives log() access to the running log thread, so log calls depend on
 * start having run.
 */
package com.garnora.ftp.internal;

import com.garnora.ftp.controller.FTPController;
import com.garnora.ftp.logging.LogNotesThread;

import java.util.logging.Level;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FTPActivator extends Plugin {

  // The plug-in ID
  public static final String PLUGIN_ID = "com.garnora.ftp";

  // The shared instance
  private static FTPActivator plugin;
  
  private ServiceRegistration m_ftpCommandReg;
  private LogNotesThread m_logThread;
  
  /**
   * The constructor
   */
  public FTPActivator() {
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    plugin = this;

    // The log thread is running before the server starts, so startup messages from FTPController
    // have a queue to go to.
    m_logThread = new LogNotesThread();
    m_logThread.start();
    
    m_ftpCommandReg = context.registerService(CommandProvider.class.getName(), new FTPCommandProvider(), null);

		// Starting on its own thread keeps plug-in start from waiting on server setup; a failure
		// is only logged, not rethrown.
		Thread t = new Thread() {
			public void run() {
				try {
					FTPController.startServer();
				} catch (Exception e) {
					FTPActivator.log(Level.SEVERE, "FTP startup failed", e);
				}
			}
		};
		t.start();

  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    m_ftpCommandReg.unregister();
    m_ftpCommandReg = null;

		FTPController.stopServer();
		FTPController.dispose();

    // The log thread is shut down after the server, so messages written while stopping are queued
    // ahead of the shutdown marker.
    if (m_logThread!=null) {
      m_logThread.shutdown();
      m_logThread = null;
    }
    
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance
   *
   * @return the shared instance
   */
  public static FTPActivator getDefault() {
    return plugin;
  }

  public static void log(Level level, String message, Throwable t) {
    getDefault().m_logThread.log(level, message, t);
  }
}
