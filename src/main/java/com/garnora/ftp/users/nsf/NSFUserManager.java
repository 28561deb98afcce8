/*
 * Serves FTP logins and user lookups from a Notes/Domino configuration database, read-only.
 * authenticate looks the login up through getUserByName, rejects clients whose address the data
 * connection configuration reports as blocked, and for named users verifies the password inside a
 * Notes session; the anonymous branch has no password check. getUserByName reads the user's
 * document from the ($lkUsersByLogin) view, filters out disabled users and those outside their
 * time window, and builds a BaseUser with a home directory and permissions. Each method that opens
 * a Notes session brackets it with NotesThread.sinitThread and stermThread and recycles the
 * session in a finally block. Saving and deleting users are not supported.
 */
package com.garnora.ftp.users.nsf;

import com.garnora.ftp.config.nsf.FTPDbLocator;
import com.garnora.ftp.connection.nsf.NSFDataConnectionConfiguration;
import com.garnora.ftp.internal.FTPActivator;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.UserMetadata;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class NSFUserManager implements UserManager {
	/**
	 * Consulted during authenticate, after the user was found, to reload and test the blocked
	 * IP/subnet list.
	 */
	private NSFDataConnectionConfiguration m_nsfConfig;
	
	public NSFUserManager(NSFDataConnectionConfiguration nsfConfig) {
		m_nsfConfig = nsfConfig;
	}
	
	/**
	 * Gives true only when getUserByName returns a user, so an 'Anonymous' document that is
	 * disabled or outside its time window counts as absent; a lookup failure is logged and also
	 * reported as false.
	 */
	public boolean hasAnonymousUser() {
		try {
			if (getUserByName("Anonymous")!=null)
				return true;
			else
				return false;
		} catch (FtpException e) {
			FTPActivator.log(Level.SEVERE, "Could not check if user 'Anonymous' is configured", e);
			return false;
		}
	}

	/**
	 * Handles two credential types, each of which either returns the user or throws; any other
	 * type falls through to the rejection at the end.
	 */
	@Override
	public User authenticate(Authentication authentication)
			throws AuthenticationFailedException {
		
		if (authentication instanceof AnonymousAuthentication) {
			AnonymousAuthentication anonymousAuth = (AnonymousAuthentication) authentication;
			UserMetadata userMetaData = anonymousAuth.getUserMetadata();
			
			User user;
			try {
				// The anonymous branch has the same lookup and block check as named logins, but
				// never checks a password.
				user = getUserByName("Anonymous"); //$NON-NLS-1$
			} catch (FtpException e1) {
				throw new AuthenticationFailedException(e1);
			}
			
			if (user==null) {
				if (userMetaData!=null) {
					InetAddress inetAddr = userMetaData.getInetAddress();
					
					// The host name is discarded; resolving it caches it in the InetAddress, so
					// the toString in the log line shows host name and address.
					inetAddr.getHostName();
					FTPActivator.log(Level.WARNING, "Anonymous login request from "+inetAddr.toString()+" rejected. No user 'Anonymous' found.", null); //$NON-NLS-1$
				}
				else {
					FTPActivator.log(Level.WARNING, "Anonymous login request rejected. No user 'Anonymous' found.", null); //$NON-NLS-1$
				}
				throw new AuthenticationFailedException("No user 'Anonymous' found");
			}
			
			if (userMetaData!=null) {
				InetAddress inetAddr = userMetaData.getInetAddress();
				
				inetAddr.getHostName();
				
				// The block list is reloaded on every attempt that got this far, so unknown users
				// are rejected before any reload or block check.
				m_nsfConfig.reloadBlockedNetworks();
				if (m_nsfConfig.isBlocked(inetAddr)) {
					FTPActivator.log(Level.INFO, "Anonymous login from "+inetAddr.toString()+" blocked. Address found in blocked IP/subnet list", null); //$NON-NLS-1$
					throw new AuthenticationFailedException("Access denied");
				}
				
				FTPActivator.log(Level.INFO, "Anonymous login from "+inetAddr.toString()+" granted on directory "+user.getHomeDirectory(), null); //$NON-NLS-1$
			}
			else {
				
				FTPActivator.log(Level.INFO, "Anonymous login granted on directory "+user.getHomeDirectory(), null); //$NON-NLS-1$
			}
			
			return user;
		}
		else if (authentication instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication userPWAuth = (UsernamePasswordAuthentication) authentication;
			UserMetadata userMetaData = userPWAuth.getUserMetadata();
			
			String userName = userPWAuth.getUsername();
			String password = userPWAuth.getPassword();
			
			User user;
			try {
				user = getUserByName(userName);
			} catch (FtpException e1) {
				throw new AuthenticationFailedException(e1);
			}
			
			// Without metadata the address stays null, which skips both the address in log lines
			// and the block check.
			InetAddress inetAddr = userMetaData==null ? null : userMetaData.getInetAddress(); 
			if (inetAddr!=null) {
				inetAddr.getHostName();
			}
			
			if (user==null) {
				if (inetAddr!=null) {
					FTPActivator.log(Level.WARNING, "Login request from "+inetAddr.toString()+" rejected. No user '"+userName+"' found.", null); //$NON-NLS-1$
				}
				else {
					FTPActivator.log(Level.WARNING, "Login request rejected. No user '"+userName+"' found.", null); //$NON-NLS-1$
				}
				throw new AuthenticationFailedException();
			}
			
			if (inetAddr!=null) {
				m_nsfConfig.reloadBlockedNetworks();
				if (m_nsfConfig.isBlocked(inetAddr)) {
					FTPActivator.log(Level.INFO, "Login from "+inetAddr.toString()+" blocked. Address found in blocked IP/subnet list", null); //$NON-NLS-1$
					throw new AuthenticationFailedException("Access denied");
				}
			}
			
			
			// A Notes thread must be initialised before NotesFactory.createSession; the finally
			// block pairs it with stermThread on every exit, including return and throw.
			NotesThread.sinitThread();

			Session session = null;
			try {
				session = NotesFactory.createSession();
				// The stored value is the Password item copied into the user by getUserByName;
				// verifyPassword compares the supplied password against it.
				if (session.verifyPassword(password, user.getPassword())) {
					
					if (inetAddr!=null) {
						FTPActivator.log(Level.INFO, "Login from "+inetAddr.toString()+" and user "+userName+" granted on directory "+user.getHomeDirectory(), null); //$NON-NLS-1$
					}
					else {
						FTPActivator.log(Level.INFO, "Login from user "+userName+" granted on directory "+user.getHomeDirectory(), null); //$NON-NLS-1$
					}
					
					return user;
				}
				else {
					if (inetAddr!=null) {
						FTPActivator.log(Level.WARNING, "Login request from "+inetAddr.toString()+" rejected. Password incorrect.", null); //$NON-NLS-1$
					}
					else {
						FTPActivator.log(Level.WARNING, "Login request rejected. Password incorrect.", null); //$NON-NLS-1$
					}
					// This exception is not a NotesException, so it passes the catch below and is
					// not logged as an internal error.
					throw new AuthenticationFailedException();
				}
			}
			catch (NotesException e) {
				if (inetAddr!=null) {
					FTPActivator.log(Level.SEVERE, "Login request from "+inetAddr.toString()+" rejected, internal server error.", e); //$NON-NLS-1$
				}
				else {
					FTPActivator.log(Level.SEVERE, "Login request rejected, internal server error.", e); //$NON-NLS-1$
				}
				throw new AuthenticationFailedException(e);
			}
			finally {
				// A failing recycle is swallowed so that stermThread still runs.
				if (session!=null) {
					try {
						session.recycle();
					} catch (NotesException e) {
					}
				}
				NotesThread.stermThread();

			}	
		}

		// Reached only for authentication types other than the two above, since both branches
		// return or throw.
		FTPActivator.log(Level.SEVERE, "Login request rejected, unsupported authentication method: "+authentication, null); //$NON-NLS-1$
		throw new AuthenticationFailedException("No entry."); //$NON-NLS-1$
	}

	@Override
	public void delete(String login) throws FtpException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Goes through the full getUserByName checks, so a disabled or time-restricted user does not
	 * exist here.
	 */
	@Override
	public boolean doesExist(String login) throws FtpException {
		if (getUserByName(login)!=null)
			return true;
		else
			return false;
	}

	/**
	 * The admin name is fixed; isAdmin matches it case-sensitively and no user document is
	 * involved.
	 */
	@Override
	public String getAdminName() {
		return "admin"; //$NON-NLS-1$
	}

	/**
	 * Collects the first column of every document in the lookup view; gives null rather than an
	 * empty array when the database or view is missing.
	 */
	@Override
	public String[] getAllUserNames() throws FtpException {
		NotesThread.sinitThread();
		
		Session session = null;
		
		try {
			session = NotesFactory.createSession();
			Database configDb = FTPDbLocator.getConfigDatabase(session);
			
			if (configDb==null) {
				FTPActivator.log(Level.WARNING, "No FTP server configuration database found!", null); //$NON-NLS-1$
				return null;
			}
			
			View lkView = configDb.getView("($lkUsersByLogin)"); //$NON-NLS-1$
			if (lkView==null) {
				FTPActivator.log(Level.WARNING, "View ($lkUsersByLogin) not found in FTP server configuration database", null); //$NON-NLS-1$
				return null;
			}
			
			// Turning auto-update off keeps the view from refreshing while the navigator walks it.
			lkView.setAutoUpdate(false);
			ViewNavigator nav = lkView.createViewNav();
			
			ViewEntry currEntry = nav.getFirstDocument();
			if (currEntry!=null) {
				// Cache guidance is set only when there is at least one document to read.
				nav.setCacheGuidance(400, 1);
			}
			
			List<String> names = new ArrayList<String>();
			
			ViewEntry nextEntry;
			while (currEntry!=null) {
				if (currEntry.isValid()) {
					currEntry.setPreferJavaDates(true);
					
					// A multi-value first column is reduced to its first element, e.g. a list of
					// "bob" and "robert" yields "bob"; an empty list stays a List and, like any
					// non-String value, is skipped.
					Vector colValues = currEntry.getColumnValues();
					Object firstColValue = colValues.get(0);
					if (firstColValue instanceof List) {
						List listValue = (List)firstColValue;
						if (!listValue.isEmpty()) {
							firstColValue = listValue.get(0);
						}
					}
					
					if (firstColValue instanceof String) {
						names.add((String) firstColValue);
					}
				}
				
				// The next entry is fetched before the current one is recycled, because the
				// navigator steps from the current entry.
				nextEntry = nav.getNextDocument();
				currEntry.recycle();
				currEntry = nextEntry;
			}
			nav.recycle();
			
			return names.toArray(new String[names.size()]);

		} catch (NotesException e) {
			FTPActivator.log(Level.SEVERE, "Could not read user names from config db", e); //$NON-NLS-1$
			throw new FtpException(e);
		}
		finally {
			if (session!=null) {
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
			NotesThread.stermThread();
		}
		
		
	}

	/**
	 * Returns null, not an exception, when the database, view or document is missing, the document
	 * is invalid, Enabled is not "1" or the time window excludes now; any other failure is logged
	 * and wrapped in FtpException.
	 */
	@Override
	public User getUserByName(String login) throws FtpException {
		NotesThread.sinitThread();
		
		Session session = null;
		
		try {
			session = NotesFactory.createSession();
			Database configDb = FTPDbLocator.getConfigDatabase(session);
			
			if (configDb==null) {
				FTPActivator.log(Level.WARNING, "No FTP server configuration database found!", null); //$NON-NLS-1$
				return null;
			}
			
			View lkView = configDb.getView("($lkUsersByLogin)"); //$NON-NLS-1$
			if (lkView==null) {
				FTPActivator.log(Level.WARNING, "View ($lkUsersByLogin) not found in FTP server configuration database", null); //$NON-NLS-1$
				return null;
			}

			// The key must match the login exactly, not as a prefix.
			Document userDoc = lkView.getDocumentByKey(login, true);
			if (userDoc==null) {
				return null;
			}
			
			if (!userDoc.isValid()) {
				userDoc.recycle();
				return null;
			}

			String enabled = userDoc.getItemValueString("Enabled");
			if (!"1".equals(enabled)) { //$NON-NLS-1$
				userDoc.recycle();
				return null;
			}

			String timeControlledAccess = userDoc.getItemValueString("TimeControlledAccess"); //$NON-NLS-1$
			// Both items must exist, otherwise access is refused; either value may be empty,
			// leaving that side open. For example with from=1000 ms, until=2000 ms and now=2500
			// ms, the until check returns null.
			if ("1".equals(timeControlledAccess)) { //$NON-NLS-1$
				Item fromItm = userDoc.getFirstItem("TimeControlledAccessFrom"); //$NON-NLS-1$
				Item untilItm = userDoc.getFirstItem("TimeControlledAccessUntil"); //$NON-NLS-1$
				if (fromItm!=null && untilItm!=null) {
					DateTime ndtFrom = fromItm.getDateTimeValue(); 
					DateTime ndtUntil = untilItm.getDateTimeValue();
					
					Date now = new Date();
					
					if (ndtFrom!=null) {
						Date dtFrom = ndtFrom.toJavaDate();
						if (now.getTime()<dtFrom.getTime()) {
							//no access allowed yet
							
							userDoc.recycle();
							return null;
						}
					}
					if (ndtUntil!=null) {
						Date dtUntil = ndtUntil.toJavaDate();
						if (now.getTime()>dtUntil.getTime()) {
							//no access allowed anymore
							
							userDoc.recycle();
							return null;
						}
					}
				}
				else {
					//missing time frame
					userDoc.recycle();
					return null;
				}
			}
			
			// A new BaseUser is built on every call, so changes to the document take effect at the
			// next lookup.
			BaseUser newUser = new BaseUser();
			
			String password = userDoc.getItemValueString("Password"); //$NON-NLS-1$
			newUser.setPassword(password);
			
			String name = userDoc.getItemValueString("Name"); //$NON-NLS-1$
			newUser.setName(name);
			
			// An empty or absent base directory setting falls back to domino/mftp under the Notes
			// data directory.
			String baseDirPath = session.getEnvironmentString("mndFTPBaseDir"); //$NON-NLS-1$
			File mftpDirFile;
			
			if (baseDirPath==null || baseDirPath.length()==0) {
				String dataDirPath = session.getEnvironmentString("Directory", true); //$NON-NLS-1$
				File dataDirFile = new File(dataDirPath);
				File dominoDirFile = new File(dataDirFile, "domino"); //$NON-NLS-1$
				mftpDirFile = new File(dominoDirFile, "mftp"); //$NON-NLS-1$
				
				//fall back to a directory next to the temp files
				if (!mftpDirFile.mkdirs() && !mftpDirFile.isDirectory()) {
					// The temp file serves only to locate the temp directory; it is deleted at
					// once, or on exit if that fails.
					File tmpFile = File.createTempFile("mftp", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
					mftpDirFile = new File(tmpFile.getParentFile(), "mftp"); //$NON-NLS-1$
					
					if (!tmpFile.delete()) {
						tmpFile.deleteOnExit();
					}
					
					mftpDirFile.mkdirs();
				}
			}
			else {
				mftpDirFile = new File(baseDirPath);
				
				mftpDirFile.mkdirs();
				
			}
			
			String subDirPath = userDoc.getItemValueString("Directory"); //$NON-NLS-1$
			// Separators from the document are converted to the platform's own before the path is
			// assembled.
			if (File.separator.equals("\\")) { //$NON-NLS-1$
				subDirPath = subDirPath.replace("/", "\\"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				subDirPath = subDirPath.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// This FtpException is caught by the Throwable handler below, so it is logged a second
			// time and wrapped again.
			if (subDirPath.length()==0) {
				FTPActivator.log(Level.SEVERE, "Illegal directory configured for user "+login, null); //$NON-NLS-1$
				throw new FtpException("Illegal directory configured for user "+login); //$NON-NLS-1$
			}
			if (!subDirPath.endsWith(File.separator)) {
				subDirPath += File.separator;
			}
			
			//make sure nobody escapes the mftp home dir
			subDirPath = subDirPath.replace("..", "").replace(":", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			String homeDirPath = mftpDirFile.getAbsolutePath();
			if (!homeDirPath.endsWith(File.separator)) {
				homeDirPath += File.separator;
			}
			// Only one leading separator is removed; the base path already ends with one.
			if (subDirPath.startsWith(File.separator)) {
				subDirPath = subDirPath.substring(1);
			}
			homeDirPath += subDirPath;
			
			newUser.setHomeDirectory(homeDirPath);
			
			File homeDirFile = new File(homeDirPath);
			
			//create the home directory if it does not exist yet
			if (!homeDirFile.exists()) {
				// A failure here is only logged; the user is still returned with this home
				// directory.
				if (!homeDirFile.mkdirs()) {
					FTPActivator.log(Level.WARNING, "Could not create home directory '"+homeDirFile.getAbsolutePath()+"' for user "+login, null); //$NON-NLS-1$
				}
			}
			
			boolean canWrite = "1".equals(userDoc.getItemValueString("Perm_canWrite")); //$NON-NLS-1$ //$NON-NLS-2$
			int concurrentLogins = userDoc.getItemValueInteger("Perm_ConcurrentLogins"); //$NON-NLS-1$
			int concurrentLoginsIP = userDoc.getItemValueInteger("Perm_ConcurrentLoginsIP"); //$NON-NLS-1$
			ConcurrentLoginPermission loginPerm = new ConcurrentLoginPermission(concurrentLogins, concurrentLoginsIP);

			int maxDownloadRate = userDoc.getItemValueInteger("Perm_MaxDownloadRate"); //$NON-NLS-1$
			int maxUploadRate = userDoc.getItemValueInteger("Perm_MaxUploadRate"); //$NON-NLS-1$
			TransferRatePermission transferPerm = new TransferRatePermission(maxDownloadRate, maxUploadRate);
			
			List<Authority> authorities = new ArrayList<Authority>();
			// Write access is granted only when Perm_canWrite is exactly "1"; the login and
			// transfer-rate limits are always added.
			if (canWrite) {
				authorities.add(new WritePermission());
			}
			authorities.add(loginPerm);
			authorities.add(transferPerm);
			
			newUser.setAuthorities(authorities);
			// Enabled can be set unconditionally because documents whose Enabled is not "1" were
			// already turned away.
			newUser.setEnabled(true);
			
			userDoc.recycle();
			
			return newUser;
		
		} catch (Throwable e) {
			FTPActivator.log(Level.SEVERE, "Could not read user info from config db", e); //$NON-NLS-1$
			throw new FtpException(e);
		}
		finally {
			if (session!=null) {
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
			NotesThread.stermThread();
		}

	}

	/**
	 * Matches only the exact lower-case name returned by getAdminName.
	 */
	@Override
	public boolean isAdmin(String login) throws FtpException {
		return "admin".equals(login); //$NON-NLS-1$
	}

	/**
	 * Users are maintained in the configuration database, so this manager can't save or delete
	 * them.
	 */
	@Override
	public void save(User user) throws FtpException {
		throw new UnsupportedOperationException();
	}

}
