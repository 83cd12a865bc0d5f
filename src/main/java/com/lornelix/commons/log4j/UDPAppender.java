package com.lornelix.commons.log4j;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends each formatted event as one UDP datagram to remoteHost:port. The socket and address are
 * created on first append and rebuilt after a send failure.
 */
public class UDPAppender extends WriterAppender {

	//The port number of remote logging server. 
	protected int port = 9901;
    
    // The IP address of remote host or multicast group. 
	protected String remoteHost;
	
	protected DatagramSocket clientSocket = null;
	protected InetSocketAddress socketAddress = null;
	/**
     * Constructor.
     */
    public UDPAppender() {
    }

    /**
     * Constructors that take a destination activate at once. The no-arg one expects setters
     * followed by activateOptions.
     */
    public UDPAppender(String remoteHost, int port) {
        this.port = port;
        this.remoteHost = remoteHost;
        activateOptions();
    }

    public UDPAppender(InetAddress address, int port) {
        this.remoteHost = address.getHostName();
        this.port = port;
        activateOptions();
    }

    
    /**
       Initialize the appender based on the options set.

       A default pattern layout is used if none was configured.
    */
    @Override
    public void activateOptions() {
        // A layout is required because append formats every event with it.
        if (layout == null) {
            LogLog.debug("The layout is not loaded... we set it.");
            setLayout(new PatternLayout("%-4r %-5p %d{yyyy-MM-dd HH:mm:ss} %c %m%n"));
        }
        
        super.activateOptions();
    }
    
    /**
       Close this appender.

       <p>This will close the socket and mark the appender as closed. */
    synchronized public void close() {
        // The synchronized modifier avoids concurrent append and close operations

        if(this.closed)
            return;

        try {
        	if(clientSocket != null) {
        		clientSocket.close();
        	}
        } catch(Exception e) {
            // Close errors are ignored. The socket is nulled either way.
            ;
        }
        finally {
        	clientSocket = null;
        }

        this.closed = true;
    }
    
	@Override
	public void append(LoggingEvent event) {
		
		if(this.closed)
        	return;
        
        if(event == null)
        	return;
        
        try {
        	// If socket creation fails, only this event is dropped; the next append tries again.
        	if(clientSocket == null) {
        		clientSocket = new DatagramSocket();
        	}
        }
        catch(Exception e) {
        	clientSocket = null;
        	LogLog.error("create DatagramSocket error!");
        	return;
        }
        
        try {
        	if(socketAddress == null) {
        		// The address is resolved once and cached. setRemoteHost does not clear it, and
        		// only a send error forces a new lookup.
        		socketAddress = new InetSocketAddress(this.remoteHost, this.port);
            }
        }
        catch(Exception e) {
        	socketAddress = null;
        	LogLog.error("create InetSocketAddress error!");
        	return;
        }
        
        try {
        	StringBuffer msg = new StringBuffer(layout.format(event));
        	byte[] sendData = null;
        	// Without an encoding, the platform default charset is used.
        	if (encoding == null) {	         
	            sendData = msg.toString().getBytes();
        	} else {
        		sendData = msg.toString().getBytes(encoding);
        	}
        	DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, socketAddress);
        	clientSocket.send(sendPacket);
        } catch(IOException e) {
        	// Both socket and address are discarded so the next event rebuilds them. The failed
        	// event is not resent.
        	try {
        		clientSocket.close();
        	}
        	catch(Exception e1) {;}
        	clientSocket = null;
        	socketAddress = null;
            LogLog.warn("Detected problem with UDP connection: "+e);
        }
	}


    /**
       The address of the  remote host or multicast group to which
       log events will be sent.
    */
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    /** Returns value of the  <b>RemoteHost</b> option. */
    public String getRemoteHost() {
        return remoteHost;
    }

    /** 
       The port number on the remote host to which the events will be sent.  */
    public void setPort(int port) {
        this.port = port;
    }

    /** Returns value of the  <b>Port</b> option. */
    public int getPort() {
        return port;
    }

	@Override
	public boolean requiresLayout() {
		return true;
	}

	

}
