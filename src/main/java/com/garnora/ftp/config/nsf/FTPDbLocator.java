package com.garnora.ftp.config.nsf;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Helper class to locate FTP configuration and log databases
 *
 */
public class FTPDbLocator {
    public static final String DEFAULT_CONFIG_PATH = "garnora-ftp-config.nsf";
    public static final String DEFAULT_LOG_PATH = "garnora-ftp-config-log.nsf";
    
    /**
     * Returns the location of the FTP server config database according to
     * <code>mndFTPConfig</code> parameter defined in <code>notes.ini</code>.
     * 
     * If the param is not set, the defaults file <code>garnora-ftp-config.nsf</code>
     * will be used.
     * 
     * @param session Notes session
     * @return configuration database
     */
    public static Database getConfigDatabase(Session session) throws NotesException {
        // Session.getEnvironmentString reads the notes.ini value of mndFTPConfig; a null or empty
        // value falls back to the default file name.
        String configLocationFromIni = session.getEnvironmentString("mndFTPConfig");
        if (configLocationFromIni==null || configLocationFromIni.length()==0) {
            configLocationFromIni = DEFAULT_CONFIG_PATH;
        }

        String dbServer = "";
        String dbFilePath;
        // The value has the form "server!!path", for example "Srv1/Org!!ftp/config.nsf", which
        // gives server "Srv1/Org" and path "ftp/config.nsf". Only the first "!!" splits, and a
        // value without "!!" is taken as a path alone.
        int iPos = configLocationFromIni.indexOf("!!");
        if (iPos!=-1) {
            // With a leading "!!" or no "!!" at all, the server stays "", so the database is
            // opened locally.
            if (iPos>0) {
                dbServer = configLocationFromIni.substring(0, iPos);
            }
            dbFilePath = configLocationFromIni.substring(iPos+2);
        }
        else {
            dbFilePath = configLocationFromIni;
        }
        // false means the database is not created if it does not exist.
        return session.getDatabase(dbServer, dbFilePath, false);
    }
    
    /**
     * Returns the location of the FTP server log database according to
     * <code>mndFTPLog</code> parameter defined in <code>notes.ini</code>.
     * 
     * If the param is not set, the defaults file <code>garnora-ftp-config-log.nsf</code>
     * will be used.
     * 
     * @param session Notes session
     * @return log database
     */
    public static Database getLogDatabase(Session session) throws NotesException {
        // This uses the same "server!!path" parsing as getConfigDatabase, but reads mndFTPLog and
        // uses a different default file.
        String logLocationFromIni = session.getEnvironmentString("mndFTPLog");
        if (logLocationFromIni==null || logLocationFromIni.length()==0) {
            logLocationFromIni = DEFAULT_LOG_PATH;
        }

        String dbServer = "";
        String dbFilePath;
        int iPos = logLocationFromIni.indexOf("!!");
        if (iPos!=-1) {
            if (iPos>0) {
                dbServer = logLocationFromIni.substring(0, iPos);
            }
            dbFilePath = logLocationFromIni.substring(iPos+2);
        }
        else {
            dbFilePath = logLocationFromIni;
        }

        return session.getDatabase(dbServer, dbFilePath, false);
    }
}
