/*
 * Owns one process-wide FTP server built from an NSF data connection configuration, and starts,
 * stops, disposes or rebuilds it. Every public entry point is static and synchronized on the
 * class, so start, stop and restart never interleave. Each start from a stopped state builds a
 * fresh server through setupServer. setupServer either creates m_server and clears
 * m_serverDisabled, or drops the server and sets that flag, which stopServer checks before
 * stopping anything. Server start, stop and setup run inside doPrivileged blocks, so they use this
 * code's own permissions rather than those of its callers.
 */
package com.garnora.ftp.controller;

import com.garnora.ftp.connection.nsf.NSFDataConnectionConfiguration;
import com.garnora.ftp.internal.FTPActivator;
import com.garnora.ftp.users.nsf.NSFUserManager;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.listener.ListenerFactory;

public class FTPController {
	/**
	 * True once startServer has finished, even when the configuration was disabled and no server
	 * was created; only stopServer clears it.
	 */
	private static boolean m_started;
	static FtpServer m_server;
	static boolean m_serverDisabled;
	static int m_port;

	public static synchronized void startServer() throws Exception {
		// A repeated start while running is ignored, so an existing server is not rebuilt.
		if (m_started)
			return;
		
		setupServer();
		// m_server is null when setupServer found the configuration disabled; nothing starts then,
		// but the flag below is still set.
		if (m_server!=null) {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws Exception {
					m_server.start();
					
					System.out.println("Acme FTP running on port "+m_port);
					FTPActivator.log(Level.INFO, "Acme FTP running on port "+m_port, null);
					return null;
				}
			});
		}
		m_started = true;
	}

	public static synchronized void stopServer() throws Exception {
		// With no server built there is nothing to stop, so only the flag is cleared.
		if (m_serverDisabled) {
			m_started = false;
			return;
		}
		
		if (!m_started)
			return;
		
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws Exception {
				m_server.stop();
				return null;
			}
			
		});
		
		m_started = false;
	}

	public static synchronized boolean isRunning() {
		return m_started;
	}

	public static synchronized void dispose() throws Exception {
		stopServer();
		m_server = null;
	}
  
  public static synchronized void restartServer() throws Exception {
	  stopServer();
	  // dispose calls stopServer again, which returns at once because m_started is already false,
	  // then drops the server so startServer rebuilds it from freshly read configuration.
	  dispose();
	  
	  startServer();
  }

	/**
	 * When the configuration is disabled, m_serverDisabled is set and m_server is dropped.
	 */
	private static synchronized void setupServer() throws Exception {
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws Exception {
				NSFDataConnectionConfiguration nsfDataConnConfig = new NSFDataConnectionConfiguration();
				if (nsfDataConnConfig.isEnabled()) {
					FtpServerFactory serverFactory = new FtpServerFactory();
			    
					ListenerFactory factory = new ListenerFactory();
		
					factory.setDataConnectionConfiguration(nsfDataConnConfig);
		
					//set the port of the listener
					m_port = nsfDataConnConfig.getPort();
					factory.setPort(m_port);
			    
					// replace the default listener
					serverFactory.addListener("default", factory.createListener());
			    
			    // set our custom user manager
					NSFUserManager nsfUserManager = new NSFUserManager(nsfDataConnConfig);
			    serverFactory.setUserManager(nsfUserManager);
			    
			    // set native file factory
			    NativeFileSystemFactory fsFactory = new NativeFileSystemFactory();
			    // Home directories that are missing on disk are created when a user logs in.
			    fsFactory.setCreateHome(true);
			    // A backslash separator, as on Windows, makes paths case-insensitive; with '/'
			    // they stay case-sensitive.
			    fsFactory.setCaseInsensitive("\\".equals(File.separator));
			    serverFactory.setFileSystem(fsFactory);
			    
			    // Anonymous login is decided by asking the user manager on each check, so it
			    // follows whether that manager has an anonymous user.
			    serverFactory.setConnectionConfig(new DefaultConnectionConfig() {
						@Override
						public boolean isAnonymousLoginEnabled() {
							return nsfUserManager.hasAnonymousUser();
						}
			    });
					
			    m_server = serverFactory.createServer();
			    m_serverDisabled = false;
				}
				else {
					m_server = null;
					m_serverDisabled = true;
				}
				return null;
			}
		});
	  
  }

}
