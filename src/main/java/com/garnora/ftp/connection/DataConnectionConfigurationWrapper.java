/*
 * Implements the FTP server's data connection settings by forwarding every call to one default
 * configuration built by the library's factory, so a subclass can override only the settings it
 * changes and call super for the rest. requestPassivePort and releasePassivePort are synchronized
 * on this object, which gives subclasses a shared monitor for port reservation and release.
 */
package com.garnora.ftp.connection;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ssl.SslConfiguration;

/**
 * Wrapper that delegates to the default data connection configuration
 * created by {@link DataConnectionConfigurationFactory}
 *
 */
public class DataConnectionConfigurationWrapper implements DataConnectionConfiguration {
    /**
     * Created once per wrapper with the factory's default values; every getter below reads from
     * it, so a subclass that overrides nothing behaves like the factory default.
     */
    private DataConnectionConfiguration dataConnectionConfig = new DataConnectionConfigurationFactory().createDataConnectionConfiguration();

    @Override
    public int getIdleTime() {
        return dataConnectionConfig.getIdleTime();
    }

    @Override
    public boolean isActiveEnabled() {
        return dataConnectionConfig.isActiveEnabled();
    }

    @Override
    public boolean isActiveIpCheck() {
        return dataConnectionConfig.isActiveIpCheck();
    }

    @Override
    public String getActiveLocalAddress() {
        return dataConnectionConfig.getActiveLocalAddress();
    }

    @Override
    public int getActiveLocalPort() {
        return dataConnectionConfig.getActiveLocalPort();
    }

    @Override
    public String getPassiveAddress() {
        return dataConnectionConfig.getPassiveAddress();
    }

    @Override
    public String getPassiveExernalAddress() {
        return dataConnectionConfig.getPassiveExernalAddress();
    }

    @Override
    public boolean isPassiveIpCheck() {
        return dataConnectionConfig.isPassiveIpCheck();
    }

    /**
     * Synchronized on this wrapper, like releasePassivePort, so a subclass overriding both can
     * wait and notify on the same monitor.
     */
    @Override
    public synchronized int requestPassivePort() {
        return dataConnectionConfig.requestPassivePort();
    }

    @Override
    public String getPassivePorts() {
        return dataConnectionConfig.getPassivePorts();
    }

    @Override
    public synchronized void releasePassivePort(int port) {
        dataConnectionConfig.releasePassivePort(port);
    }

    @Override
    public SslConfiguration getSslConfiguration() {
        return dataConnectionConfig.getSslConfiguration();
    }

    @Override
    public boolean isImplicitSsl() {
        return dataConnectionConfig.isImplicitSsl();
    }

}
