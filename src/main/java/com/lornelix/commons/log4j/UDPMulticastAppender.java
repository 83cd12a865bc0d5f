/*
 * Sends each formatted log event as one UDP datagram to every address in a configured list.
 * activateOptions parses the ';'-separated "host:port" string into socket addresses. It then opens
 * a datagram socket, bound to the configured local port when one above 1024 is set and to a free
 * port otherwise. append formats the event once and sends the same bytes to each destination in
 * turn. It does nothing until both a destination and a socket exist, and nothing after close has
 * released the socket and set closed.
 */
package com.lornelix.commons.log4j;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class UDPMulticastAppender extends WriterAppender {

	
	// The addresses of remote hosts, as "host:port" entries separated by ';'. 
	protected String remoteAddress;
	/**
	 * The value -1 means no fixed local port; setLocalPort ignores values of 1024 or below, so it
	 * stays -1 unless a higher port is given.
	 */
	protected int localPort = -1;
	
	private DatagramSocket clientSocket;
	/**
	 * A raw list of InetSocketAddress, rebuilt from remoteAddress on every activateOptions call.
	 */
	private List destAddressList = new ArrayList();
	
	/**
     * Constructor.
     */
    public UDPMulticastAppender() {
    }

    public UDPMulticastAppender(String address) {
        setRemoteAddress(address);
        activateOptions();
    }

    public UDPMulticastAppender(String address, int localPort) {
        setRemoteAddress(address);
        setLocalPort(localPort);
        activateOptions();
    }

    
    /**
       Initialize the appender based on the options set.

       Parses the destination addresses and creates the local socket.
    */
    @Override
    public void activateOptions() {
        if (layout == null) {
            LogLog.debug("The layout is not loaded... we set it.");
            setLayout(new PatternLayout("%-4r %-5p %d{yyyy-MM-dd HH:mm:ss} %c %m%n"));
        }
        
        // Clearing first means reactivation replaces the destinations instead of adding to them.
        destAddressList.clear();
        
        // A string of five characters or fewer is skipped entirely, without any error logged.
        if(this.remoteAddress != null && this.remoteAddress.length() > 5) {
        	String all[] = this.remoteAddress.split(";");
        	for(int i=0; i<all.length; i++) {
        		String address = all[i];
        		int at = address.indexOf(':');
        		// An entry is kept only if its colon is at index 4 or later and at least two
        		// characters follow it: "host:99" gives at=4 <= 7-3 and is kept, while "abc:9901"
        		// gives at=3 and is rejected.
        		if(at > 3 && at <= address.length()-3) {
        			String host = address.substring(0, at);
        			String port = address.substring(at+1);
        			// A non-numeric port makes Integer.parseInt throw, and the exception is not
        			// caught here, so it leaves activateOptions and the remaining entries are not
        			// parsed.
        			InetSocketAddress socketAddress = new InetSocketAddress(host, Integer.parseInt(port));
        			destAddressList.add(socketAddress);
        		}
        		else {
        			LogLog.error("illegal address " + address);
        		}
        	}
        }
        
        // Binding to the requested port may fail, for example when it is in use; the socket is
        // then left null so the fallback below applies.
        if(this.localPort > 1024) {
        	try {
        		clientSocket = new DatagramSocket(this.localPort);
            }
            catch(Exception e) {
            	clientSocket = null;
            	LogLog.error("create DatagramSocket error on " + this.localPort);
            }
        }
        
        // This covers both an unset local port and a failed bind; the socket then gets a port
        // chosen by the system.
        if(clientSocket == null) {
        	try {
        		clientSocket = new DatagramSocket();
            }
            catch(Exception e) {
            	clientSocket = null;
            	LogLog.error("create DatagramSocket error!");
            }
        }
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
        
        // With no parsed destinations there is nothing to send, so the event is dropped.
        if(destAddressList.size() <= 0)
        	return;
        
        if(clientSocket == null)
        	return;
        
        try {
        	// Formatting and encoding are done once, before the loop, so every destination
        	// receives identical bytes.
        	StringBuffer msg = new StringBuffer(layout.format(event));
        	byte[] sendData = null;
        	// When no encoding is set, the platform default charset is used.
        	if (encoding == null) {	         
	            sendData = msg.toString().getBytes();
        	} else {
        		sendData = msg.toString().getBytes(encoding);
        	}
        	
        	Iterator iterator = destAddressList.iterator();
    		while(iterator.hasNext()) {
    			InetSocketAddress destination = (InetSocketAddress)iterator.next();
    			// Each send has its own catch, so one failing destination logs a warning and the
    			// loop continues with the next one.
    			try {
    				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, destination);
    				clientSocket.send(sendPacket);
    			}
    			catch(Exception e) {
    				LogLog.warn("Detected problem with UDP send to " + destination); 
    			}
    		}
        	
        } catch(IOException e) {
        	// Send errors are caught inside the loop, so this is reached only when getBytes cannot
        	// use the configured encoding.
        	LogLog.warn("Detected problem with UDP append " + e);
        }
	}


    /**
       The addresses of the remote hosts or multicast groups to which
       log events will be sent.
    */
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /** Returns value of the  <b>RemoteAddress</b> option. */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    /** 
       The local port number on the local host to send the events.  */
    public void setLocalPort(int port) {
    	// Ports of 1024 or below are ignored without notice, and the previous value stays.
    	if(port > 1024)
            this.localPort = port;
    }

    /** Returns value of the  <b>localPort</b> option. */
    public int getLocalPort() {
        return localPort;
    }

	@Override
	public boolean requiresLayout() {
		return true;
	}

	

}
