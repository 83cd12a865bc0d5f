/*
 * Holds connections in insertion order, with mutating and snapshot methods synchronized on the
 * group. add() stores the group in the connection, so the connection's own close() removes it;
 * close() closes each connection found in a snapshot.
 */
package com.lornelix.commons.ssf;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 
 * Tcp 连接组
 * 
 */
public class TcpConnectionGroup {
    private String name;
    
    protected final Set set = new LinkedHashSet(512);
   
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Not synchronized, so a reader in another thread may see a count that a concurrent add or
     * remove is changing.
     */
    public int size() {
        return set.size();
    }
    
    public synchronized void add(TcpConnection connection) {
        connection.setGroup(this);
        set.add(connection);
    }
    
    public synchronized void remove(TcpConnection connection) {
        set.remove(connection);
    }
    
    public synchronized void clear() {
        set.clear();
    }
    
    public void close() {
        // 关闭连接会将其从组中移除，故遍历副本
        TcpConnection[] connections = getArray();
        for (int i = 0; i < connections.length; i++) {
            TcpConnection entry = connections[i];
            entry.close();
        }
    }
    
    public synchronized TcpConnection[] getArray() {
        return (TcpConnection[])set.toArray(new TcpConnection[]{});
    }
    
}
