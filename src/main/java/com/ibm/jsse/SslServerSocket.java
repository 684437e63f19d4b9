/*
 * Listens like a plain ServerSocket and wraps each accepted connection in an SSLSocketImpl. Cipher
 * suites, protocols and client authentication are read from and written to the SslParams given at
 * construction, so a change reaches every socket built on that object. Client mode and session
 * creation are held on this socket and are handed to each new socket.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted sockets are server-mode SSL sockets.
 */
final class SslServerSocket extends SSLServerSocket
{
    private final SslParams params;
    private boolean useClientMode;
    private boolean enableSessionCreation = true;

    SslServerSocket (int port, int backlog, SslParams params) throws IOException
    {
        super (port, backlog);
        this.params = params;
    }

    SslServerSocket (int port, int backlog, InetAddress address, SslParams params) throws IOException
    {
        super (port, backlog, address);
        this.params = params;
    }

    public Socket accept () throws IOException
    {
        // Both flags are read at each accept, so a change affects only the sockets accepted
        // afterwards.
        return new SSLSocketImpl (super.accept (), params, useClientMode, enableSessionCreation);
    }

    public String[] getEnabledCipherSuites ()
    {
        return params.getEnabledCipherSuites ();
    }

    public void setEnabledCipherSuites (String[] suites)
    {
        params.setEnabledCipherSuites (suites);
    }

    public String[] getSupportedCipherSuites ()
    {
        return params.getSupportedCipherSuites ();
    }

    public String[] getSupportedProtocols ()
    {
        // Returns the enabled protocols, the same list that getEnabledProtocols returns.
        return params.getProtocols ();
    }

    public String[] getEnabledProtocols ()
    {
        return params.getProtocols ();
    }

    public void setEnabledProtocols (String[] protocols)
    {
        params.setEnabledProtocols (protocols);
    }

    public void setNeedClientAuth (boolean need)
    {
        // Setting need clears want in the shared settings, and setWantClientAuth clears need, so
        // the last call decides the mode.
        params.setNeedClientAuth (need);
    }

    public boolean getNeedClientAuth ()
    {
        return params.getNeedClientAuth ();
    }

    public void setWantClientAuth (boolean want)
    {
        params.setWantClientAuth (want);
    }

    public boolean getWantClientAuth ()
    {
        return params.getWantClientAuth ();
    }

    public void setUseClientMode (boolean mode)
    {
        useClientMode = mode;
    }

    public boolean getUseClientMode ()
    {
        return useClientMode;
    }

    public void setEnableSessionCreation (boolean flag)
    {
        enableSessionCreation = flag;
    }

    public boolean getEnableSessionCreation ()
    {
        return enableSessionCreation;
    }
}
