/*
 * Holds the sockets that share one client address, as a Collection backed by a copy-on-write set.
 * Duplicates are therefore ignored, and iteration works on a snapshot that later adds and removes
 * do not disturb. Only get, add and remove(Socket) take the lock; the other methods call the set
 * directly and rely on its own thread safety.
 */
package com.lornelix.commons.server;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SocketPool implements Collection {

    private final ReentrantLock mainLock = new ReentrantLock();

    private Set socketSet = new CopyOnWriteArraySet();

    /**
     * Returns the first socket in the set's iteration order, which for a copy-on-write set is
     * insertion order, or null when the pool is empty. The returned socket stays in the pool.
     */
    public Socket get() {
        mainLock.lock();
        try {
            if (socketSet == null || socketSet.isEmpty()) {
                return null;
            }else{
                Iterator iter = socketSet.iterator();
                if(iter.hasNext()){
                    return (Socket)iter.next();
                }
            }
        }finally {
            mainLock.unlock();
        }
        return null;
    }

    /**
     * Returns true even when the socket was already present and the set was left unchanged.
     */
    public boolean add(Object o) {
        mainLock.lock();
        try {
                socketSet.add(o);
        }finally {
            mainLock.unlock();
        }
        return true;
    }

    public void remove(Socket socket){
        mainLock.lock();
        try{
            socketSet.remove(socket);
        }finally{
            mainLock.unlock();
        }
    }

    public int size() {
        return socketSet.size();
    }

    public boolean addAll(Collection c) {
        return socketSet.addAll(c);
    }

    public void clear() {
        socketSet.clear();
    }

    public boolean contains(Object o) {
        return socketSet.contains(o);
    }

    public boolean containsAll(Collection c) {
        return socketSet.containsAll(c);
    }

    public boolean isEmpty() {
        return socketSet.isEmpty();
    }

    public Iterator iterator() {
        return socketSet.iterator();
    }

    public boolean remove(Object o) {
        return socketSet.remove(o);
    }

    public boolean removeAll(Collection c) {
        return socketSet.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return socketSet.retainAll(c);
    }

    public Object[] toArray() {
        return socketSet.toArray();
    }

    public Object[] toArray(Object[] o) {
        return socketSet.toArray(o);
    }


}
