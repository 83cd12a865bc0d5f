/*
 * Carries the state of one received request: the connection endpoints, the service name, the
 * message once it is read, a creation time and an id fixed when the object is built, and a map of
 * extra attributes. TcpAcceptor and TcpClientRecvWorker get a fresh context from a
 * ServiceContextFactory for each message and fill in the endpoints before calling a receiver.
 * Attributes are keyed either by a string or by a class name, and both key styles share one map.
 * The typed getters read that map and convert what they find, either returning null or falling
 * back to a caller's default.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.Context;
import com.lornelix.commons.util.JUUID;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Date;
import java.util.List;

/**
 * <p>默认的服务上下文。增加了报文属性存取等</p>
 * @see Context#getAttribute(String)
 * @see Context#getAttribute(Class)
 */
public class ServiceContext implements Context {
    private static final long serialVersionUID = -6258783979436061598L;
    /**
     * Set once at construction, so it marks when the context was built rather than when the
     * message arrived.
     */
    protected final Date createTime = new Date();
    protected final String id = JUUID.randomStringUUID();

    private String clientAddress;
    private int clientPort;
    private String localAddress;
    private int localPort;
    private String serviceName;

    /**
     * Shared by every accessor below; the null checks in front of it turn null keys away, and a
     * null value is treated as a removal rather than stored.
     */
    private ConcurrentHashMap attributes = new ConcurrentHashMap(32);
    protected Object message;
    @Deprecated
    protected TcpAcceptor acceptor;
    protected TcpService service;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    @Deprecated
    public TcpAcceptor getAcceptor() {
        return acceptor;
    }

    public void setAcceptor(TcpAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    public TcpService getService() {
        return service;
    }

    public void setService(TcpService service) {
        this.service = service;
    }

    public Object getAttribute(String key) {
        if (key == null) return null;
        return attributes.get(key);
    }

    /**
     * Looks up by the class's full name, the same key setAttribute(Object) writes, so this and
     * that method form a pair.
     */
    public Object getAttribute(Class type) {
        if (type == null) return null;
        return attributes.get(type.getName());
    }

    public void setAttribute(String key, Object value) {
        if (key == null) {
            return;
        }
        // A null value deletes the key, so setting null and calling removeAttribute have the same
        // effect.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * Stores under the runtime class name of the value, so a lookup through get(Class) finds it
     * only when given that exact class, not a supertype or interface.
     */
    public void setAttribute(Object value) {
        if (value == null) {
            return;
        }
        setAttribute(value.getClass().getName(), value);
    }

    /**
     * Removes the key exactly as given; a Class passed here is not turned into its name, so it
     * does not reach entries written by setAttribute(Object).
     */
    public void removeAttribute(Object key) {
        if (key == null) return;
        attributes.remove(key);
    }

    public void remove(Object key) {
        removeAttribute(key);
    }

    public void set(String key, Object value) {
        setAttribute(key, value);
    }

    public void set(Object value) {
        setAttribute(value);
    }

    public <T> T get(Class<T> key) {
        return (T) getAttribute(key);
    }

    public Object get(String key) {
        return getAttribute(key);
    }

    /**
     * The cast is unchecked, so a value of the wrong type fails only where the caller assigns the
     * result.
     */
    public <T> T get(String key, Class<T> c) {
        return (T) getAttribute(key);
    }

    public String getString(String key) {
        Object o = getAttribute(key);
        if (o == null) {
            return null;
        } else {
            return o.toString();
        }
    }

    /**
     * A value that is not an Integer is parsed from its toString, so a stored Long 5 gives 5,
     * while a Double 2.0 gives "2.0" and throws NumberFormatException here.
     */
    public Integer getInt(String key) {
        Object o = getAttribute(key);
        if (o == null) {
            return null;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else {
            return Integer.valueOf(o.toString());
        }
    }

    /**
     * Same conversion as getInt(String), but a value that fails to parse yields the default
     * instead of throwing; for example a stored "abc" returns defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        Object o = getAttribute(key);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Integer) {
            return (Integer) o;
        }

        try {
            return Integer.valueOf(o.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Long getLong(String key) {
        Object o = getAttribute(key);
        if (o == null) {
            return null;
        } else if (o instanceof Long) {
            return (Long) o;
        } else {
            return Long.valueOf(o.toString());
        }
    }

    public long getLong(String key, long defaultValue) {
        Object o = getAttribute(key);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Long) {
            return (Long) o;
        }

        try {
            return Long.valueOf(o.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Double getDouble(String key) {
        Object o = getAttribute(key);
        if (o == null) {
            return null;
        } else if (o instanceof Double) {
            return (Double) o;
        } else {
            return Double.valueOf(o.toString());
        }
    }

    public double getDouble(String key, double defaultValue) {
        Object o = getAttribute(key);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Double) {
            return (Double) o;
        }

        try {
            return Double.valueOf(o.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Boolean getBoolean(String key) {
        Object o = getAttribute(key);
        if (o == null) {
            return null;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        } else {
            return Boolean.valueOf(o.toString());
        }
    }

    /**
     * Boolean.valueOf(String) never throws, so the catch is not reached and the default only
     * applies to a missing key; a stored "yes" gives false, not the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object o = getAttribute(key);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        }

        try {
            return Boolean.valueOf(o.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null both when the key is missing and when the value is not a List, so callers
     * cannot tell the two apart.
     */
    public List getList(String key) {
        Object o = getAttribute(key);
        if (o instanceof List) {
            return (List) o;
        } else {
            return null;
        }
    }

    public byte[] getBytes(String key) {
        Object o = getAttribute(key);
        if (o instanceof byte[]) {
            return (byte[]) o;
        } else {
            return null;
        }
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }
}
