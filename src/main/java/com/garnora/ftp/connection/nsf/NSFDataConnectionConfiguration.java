/*
 * Reads the server's FTP port, enabled flag, passive port settings, idle time and blocked address
 * lists once at construction from the configuration document of the current Domino server, and
 * overrides the inherited defaults only for values actually found. Each override falls back to the
 * wrapper's factory default while its field is null. A configured passive port range is handed out
 * by requestPassivePort and returned by releasePassivePort, which coordinate through wait and
 * notify on this object. isBlocked checks a client address against the blocked lists, and
 * reloadBlockedNetworks re-reads only those lists from the same document, replacing each one only
 * when it differs.
 */
package com.garnora.ftp.connection.nsf;

import com.garnora.ftp.config.nsf.FTPDbLocator;
import com.garnora.ftp.connection.DataConnectionConfigurationWrapper;
import com.garnora.ftp.internal.FTPActivator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.ftpserver.impl.PassivePorts;
import org.apache.mina.filter.firewall.Subnet;

/**
 * Data connection configuration read from the FTP server configuration database.
 * 
 */
public class NSFDataConnectionConfiguration extends DataConnectionConfigurationWrapper {
    /**
     * Null unless the PassivePorts item is non-empty; while null, every passive port call goes to
     * the inherited default.
     */
    private PassivePorts m_passivePorts;
    private String m_passiveAddress;
    private String m_passiveExternalAddress;
    /**
     * Boxed so that null can mean not configured; a configured value of 0 also leaves it null.
     */
    private Integer m_idleTime;
    private Integer m_ftpPort;
    /**
     * Stays false unless the Enabled item is exactly the string "1", and also when reading the
     * configuration fails.
     */
    private boolean m_enabled;
    /**
     * Start empty so isBlocked works even if initConfiguration returns before the lists are read;
     * both lists are only ever replaced as a whole, never modified in place.
     */
    private List<Subnet> m_blockedSubnets = new ArrayList<Subnet>();
    private List<InetAddress> m_blockedAddresses = new ArrayList<InetAddress>();
    
    
    /**
     * Constructor
     */
    public NSFDataConnectionConfiguration() {
        // Reads the configuration database during construction, so creating this object needs a
        // working Notes runtime; read failures are logged and leave the defaults in place.
        initConfiguration();
    }
    
    @Override
    public String getPassivePorts() {
        if (m_passivePorts!=null) {
            return m_passivePorts.toString();
        }
        
        return super.getPassivePorts();
    }
    
    @Override
    public synchronized void releasePassivePort( int port )
    {
        // Releasing a port from the configured range wakes one thread blocked in
        // requestPassivePort so it can try again for a port.
        if (m_passivePorts!=null) {
            m_passivePorts.releasePort( port );
            notify();
        }
        else {
            // Without a configured range the port goes back to the default configuration and no
            // waiting thread is notified.
            super.releasePassivePort(port);
        }
    }
    
    @Override
    public synchronized int requestPassivePort() {
        if (m_passivePorts!=null) {
            int dataPort = -1;
            // There are at most two reservation attempts. Each failed attempt is followed by an
            // untimed wait for a release, so -1 is returned only after two waits. An interrupt
            // during wait ends that wait; the flag is set again, so the loop ends and -1 is
            // returned.
            int loopTimes = 2;
            Thread currThread = Thread.currentThread();
    
            // The pre-decrement makes loopTimes 1 and then 0 on the two passes and -1 on the third
            // check, which ends the loop.
            while (dataPort == -1 && --loopTimes >= 0 && !currThread.isInterrupted()) {
                dataPort = m_passivePorts.reserveNextPort();
                if (dataPort == -1)
                {
                    try {
                        FTPActivator.log(Level.INFO, "We're waiting for a passive port, might be stuck", null);
                        // wait releases this monitor, which lets releasePassivePort enter and call
                        // notify; after waking, the loop tries to reserve a port again.
                        wait();
                    }
                    catch (InterruptedException e) {
                        currThread.interrupt();
                    }
                }
            }
    
            return dataPort;
        }
        else {
            return super.requestPassivePort();
        }
    }
    
    @Override
    public String getPassiveAddress() {
        // Null means the PassivePortsAddress item was empty or missing, so the factory's address
        // is used.
        if (m_passiveAddress!=null) {
            return m_passiveAddress;
        }
        else {
            return super.getPassiveAddress();
        }
    }
    
    @Override
    public String getPassiveExernalAddress() {
        if (m_passiveExternalAddress!=null) {
            return m_passiveExternalAddress;
        }
        else {
            return super.getPassiveExernalAddress();
        }
    }
    
    @Override
    public int getIdleTime() {
        if (m_idleTime!=null) {
            return m_idleTime;
        }
        else {
            return super.getIdleTime();
        }
    }
    
    public int getPort() {
        // Defaults to 2221 when the Port item is missing or zero.
        return m_ftpPort==null ? 2221 : m_ftpPort;
    }

    public boolean isEnabled() {
        return m_enabled;
    }
    
    private void initConfiguration() {
        // Attaches the current thread to the Notes runtime before any Notes object is created; the
        // finally block ends it on every path, including the early returns.
        NotesThread.sinitThread();
        
        Session session = null;
        
        try {
            session = NotesFactory.createSession();

            Database configDb = FTPDbLocator.getConfigDatabase(session);
            if (configDb==null) {
                FTPActivator.log(Level.WARNING, "No FTP server configuration database found!", null);
                return;
            }
            // The lookup view is keyed by server name; the key used below is the abbreviated form
            // of the current server's name.
            View lkView = configDb.getView("($lkConfigByServer)");
            if (lkView==null) {
                FTPActivator.log(Level.WARNING, "View ($lkConfigByServer) not found in FTP server configuration database", null);
                return;
            }
            
            String serverNameAsString = session.getServerName();
            Name serverName = session.createName(serverNameAsString);
            String serverNameAbbr = serverName.getAbbreviated();
            // Frees the Notes handle of the Name once its abbreviated form has been copied into a
            // string.
            serverName.recycle();

            // The true argument requests an exact key match, so a document keyed to a different
            // server name is not picked up.
            Document configDoc = lkView.getDocumentByKey(serverNameAbbr, true);

            if (configDoc==null) {
                // With no document every override stays null, so all getters return the factory
                // defaults and getPort returns 2221.
                m_enabled = false;
                FTPActivator.log(Level.INFO, "No configuration found. Server will not be running.", null);
                return;
            }
            
            FTPActivator.log(Level.INFO, "Reading configuration on server "+serverNameAbbr, null);
            
            String passivePorts = configDoc.getItemValueString("PassivePorts");
            // An empty item leaves m_passivePorts null, which keeps the factory's passive ports
            // and its port handling.
            if (passivePorts!=null && passivePorts.length()>0) {
                m_passivePorts = new PassivePorts(passivePorts, true);
            }
            
            String passiveAddress = configDoc.getItemValueString("PassiveAddress");
            if (passiveAddress!=null && passiveAddress.length()>0) {
                m_passiveAddress = passiveAddress;
            }
            
            String passiveExternalAddress = configDoc.getItemValueString("PassiveExternalAddress");
            if (passiveExternalAddress!=null && passiveExternalAddress.length()>0) {
                m_passiveExternalAddress = passiveExternalAddress;
            }
            
            // A value of 0 is treated as unset: for example IdleTime 300 sets the override, while
            // 0 keeps the factory's idle time.
            int idleTime = configDoc.getItemValueInteger("IdleTime");
            if (idleTime!=0) {
                m_idleTime = idleTime;
            }
            
            int ftpPort = configDoc.getItemValueInteger("Port");
            if (ftpPort!=0) {
                m_ftpPort = ftpPort;
            }
            
            // Any other value, such as "0" or "yes", leaves the server disabled.
            if ("1".equals(configDoc.getItemValueString("Enabled"))) {
                m_enabled = true;
            }
            
            m_blockedAddresses = getBlockedAddresses(configDoc);
            m_blockedSubnets = getBlockedSubnets(configDoc);
            
            if (m_blockedAddresses.isEmpty() && m_blockedSubnets.isEmpty()) {
                FTPActivator.log(Level.INFO, "Configuration read successfully. No IP's or subnets blocked.", null);
            }
            else {
                FTPActivator.log(Level.INFO, "Configuration read successfully. Blocked IP's: "+m_blockedAddresses+", blocked subnets: "+m_blockedSubnets, null);
            }
        }
        catch (NotesException e) {
            // An error partway through keeps the fields already set; the rest stay at their
            // defaults.
            FTPActivator.log(Level.SEVERE, "Error reading FTP server configuration", e);
        }
        finally {
            // Errors while recycling the session are ignored so that stermThread below still runs.
            if (session!=null) {
                try {
                    session.recycle();
                }
                catch (NotesException e2) {}
            }
            
            NotesThread.stermThread();
        }
    }
    
    private List<InetAddress> getBlockedAddresses(Document configDoc) throws NotesException {
        List<InetAddress> blockedAddresses = new ArrayList<InetAddress>();
        
        // Each value of the multi-value item is turned into a string with toString, then trimmed,
        // and blank entries are skipped.
        Vector blockedAddressesStrList = configDoc.getItemValue("BlockedAddresses");
        if (blockedAddressesStrList==null || blockedAddressesStrList.isEmpty()) {
            //no config found; skip
            return blockedAddresses;
        }
        
        for (int i=0; i<blockedAddressesStrList.size(); i++) {
            String currAddrStr = blockedAddressesStrList.get(i).toString().trim();
            if ("".equals(currAddrStr)) {
                //skip
                continue;
            }
            
            try {
                // Accepts a literal IP or a host name; a host name is resolved now, so a later
                // change in name resolution is only seen after reloadBlockedNetworks.
                InetAddress currAddr = InetAddress.getByName(currAddrStr);
                currAddr.getHostAddress();
                blockedAddresses.add(currAddr);
            }
            catch (UnknownHostException e) {
                // A bad entry is logged and skipped; the remaining entries are still read.
                FTPActivator.log(Level.SEVERE, "Internet address to block has wrong format or cannot be resolved: "+currAddrStr, e);
            }
        }
        
        return blockedAddresses;
    }
    
    private List<Subnet> getBlockedSubnets(Document configDoc) throws NotesException {
        List<Subnet> blockedSubnets = new ArrayList<Subnet>();

        Vector blockedSubnetsStrList = configDoc.getItemValue("BlockedSubnets");
        if (blockedSubnetsStrList==null || blockedSubnetsStrList.isEmpty()) {
            //no config found; skip
            return blockedSubnets;
        }
        
        for (int i=0; i<blockedSubnetsStrList.size(); i++) {
            String currSubnetStr = blockedSubnetsStrList.get(i).toString().trim();
            if ("".equals(currSubnetStr)) {
                //skip
                continue;
            }
            
            int iPos = currSubnetStr.indexOf("/");
            if (iPos==-1) {
                FTPActivator.log(Level.SEVERE, "Missing delimiter / in subnet to block: "+currSubnetStr, null);
            }
            else {
                // A leading slash gives an empty host, which InetAddress.getByName resolves to the
                // loopback address.
                String currHost = iPos==0 ? "" : currSubnetStr.substring(0, iPos);
                String currMaskStr = currSubnetStr.substring(iPos+1);
                
                InetAddress subnetInetAddr = null;
                
                try {
                    subnetInetAddr = InetAddress.getByName(currHost);
                    subnetInetAddr.getHostName();
                }
                catch (UnknownHostException e) {
                    FTPActivator.log(Level.SEVERE, "Internet address of subnet to block has wrong format or cannot be resolved: "+currSubnetStr, e);
                }
                
                // subnetInetAddr is still null only when resolution failed, so the mask is parsed
                // only for hosts that resolved.
                if (subnetInetAddr!=null) {
                    try {
                        // A non-numeric mask such as "abc" is logged and the entry is dropped; a
                        // numeric value is passed to Subnet unchanged.
                        int currMask = Integer.parseInt(currMaskStr);
                        Subnet subnet = new Subnet(subnetInetAddr, currMask);
                        blockedSubnets.add(subnet);
                    }
                    catch (NumberFormatException e) {
                        FTPActivator.log(Level.SEVERE, "Bitmask of subnet to block is not a number: "+currSubnetStr, e);
                    }
                }
            }
        }
        
        return blockedSubnets;
    }
    
    /**
     * Checks if the IP address is blocked in NSF records
     * 
     * @param inetAddr IP address
     * @return true if blocked
     */
    public synchronized boolean isBlocked(InetAddress inetAddr) {
        // Single addresses are compared first, then each subnet, and the first match returns true.
        // The method is synchronized so it does not read the lists while reloadBlockedNetworks is
        // replacing them.
        for (InetAddress currAddr : m_blockedAddresses) {
            if (currAddr.equals(inetAddr)) {
                return true;
            }
        }
        for (Subnet currSubnet : m_blockedSubnets) {
            if (currSubnet.inSubnet(inetAddr)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Triggers loading of new blocked IP's or subnets. The method checks
     * when reading, if the config has changed and logs the result.
     */
    public synchronized void reloadBlockedNetworks() {
        // These stay empty unless the configuration document is found and read.
        List<InetAddress> blockedAddresses = new ArrayList<InetAddress>();
        List<Subnet> blockedSubnets = new ArrayList<Subnet>();

        NotesThread.sinitThread();
        
        Session session = null;
        
        try {
            session = NotesFactory.createSession();

            Database configDb = FTPDbLocator.getConfigDatabase(session);
            if (configDb==null) {
                FTPActivator.log(Level.WARNING, "No FTP server configuration database found!", null);
                return;
            }
            View lkView = configDb.getView("($lkConfigByServer)");
            if (lkView==null) {
                FTPActivator.log(Level.WARNING, "View ($lkConfigByServer) not found in FTP server configuration database", null);
                return;
            }
            
            String serverNameAsString = session.getServerName();
            Name serverName = session.createName(serverNameAsString);
            String serverNameAbbr = serverName.getAbbreviated();
            serverName.recycle();

            Document configDoc = lkView.getDocumentByKey(serverNameAbbr, true);

            // A missing or invalid document returns early and keeps the current lists, rather than
            // clearing them.
            if (configDoc==null || !configDoc.isValid()) {
                return;
            }
            
            //load blocked addresses and subnets
            blockedAddresses = getBlockedAddresses(configDoc);
            blockedSubnets = getBlockedSubnets(configDoc);
            
            //compare new lists with old ones
            boolean blockedAddressesChanged = !m_blockedAddresses.equals(blockedAddresses);
            // List.equals compares element by element in order, so the same entries in a different
            // order count as a change: [a, b] against [b, a] replaces the list.
            boolean blockedSubnetsChanged = !m_blockedSubnets.equals(blockedSubnets);
            
            if (blockedAddressesChanged) {
                // Only a changed list is replaced and logged, so a reload that finds no change
                // writes no log entry.
                m_blockedAddresses = blockedAddresses;
                FTPActivator.log(Level.INFO, "Read new list of blocked IPs: "+blockedAddresses, null);
            }
            if (blockedSubnetsChanged) {
                m_blockedSubnets = blockedSubnets;
                FTPActivator.log(Level.INFO, "Read new list of blocked subnets: "+blockedSubnets, null);
            }
        }
        catch (NotesException e) {
            // On a Notes error the lists already in effect stay in use.
            FTPActivator.log(Level.SEVERE, "Error reading blocked network list from FTP server configuration", e);
        }
        finally {
            if (session!=null) {
                try {
                    session.recycle();
                }
                catch (NotesException e2) {}
            }
            
            NotesThread.stermThread();
        }
    }
}
