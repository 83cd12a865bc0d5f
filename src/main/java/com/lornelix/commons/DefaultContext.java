/*
 * Holds attributes in a thread-safe map and has a random id fixed at creation. Values stored by
 * object alone go under their runtime class name, so class lookups and string lookups share one
 * key space. The short set, get and remove methods delegate to the attribute methods, and the
 * typed getters convert what is stored.
 */
package com.lornelix.commons;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 默认上下文
 */

public class DefaultContext implements Context {

	private static final long serialVersionUID = 2917540367065392394L;

	/**
	 * Generated once per instance from a random UUID and never reassigned.
	 */
	private final String id = UUID.randomUUID().toString();

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the setters, getters and
     * remover below screen nulls before touching it.
     */
    private final ConcurrentHashMap attributes = new ConcurrentHashMap();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setAttribute(String key, Object value) {
		if (key == null)
			return;
		// A null value deletes the entry, so set(key, null) acts as a remove.
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	@Override
	public void setAttribute(Object value) {
		if (value == null) {
			return;
		}else{
			// Keyed by runtime class name, so an ArrayList stored here is found by
			// get(ArrayList.class) but not get(List.class); a later value of the same class
			// replaces the earlier one.
			attributes.put(value.getClass().getName(), value);
		}
	}
	
	@Override
	public Object getAttribute(String key) {
		if (key == null) {
			return null;
		}
		return attributes.get(key);
	}

	@Override
	public Object getAttribute(Class attribute) {
		if (attribute == null) {
			return null;
		}
		// Matches keys written by setAttribute(Object) and also any string key equal to the class
		// name.
		return attributes.get(attribute.getName());
	}

	@Override
	public void removeAttribute(Object key) {
		if (key == null) {
			return;
		}
		attributes.remove(key);
	}

	@Override
	public void set(String key, Object value) {
		setAttribute(key, value);
	}

	@Override
	public void set(Object value) {
		setAttribute(value);
	}


	@Override
	public <T> T get(Class<T> cls) {
		// Unchecked cast: a stored value of another type fails with ClassCastException where the
		// caller uses the result.
		return (T) getAttribute(cls);
	}

	@Override
	public Object get(String key) {
		return getAttribute(key);
	}
	@Override
	public <T> T get(String key,Class<T> cls) {
		// cls plays no part in lookup or checking; only key selects the value.
		return (T) getAttribute(key);
	}

	@Override
	public void remove(Object key) {
		removeAttribute(key);
	}
	
	@Override
	public Boolean getBoolean(String key) {
		Object object =  getAttribute(key);
		if (object == null) {
			return null;
		}else if (object instanceof Boolean) {
			return (Boolean)object;
		}else {
			// Boolean.valueOf gives true only for "true" in any case, so stored "yes" or 1 yield
			// false.
			return Boolean.valueOf(object.toString());
		}
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		Object object =  getAttribute(key);
		if (object == null) {
			return defaultValue;
		}else if (object instanceof Boolean) {
			return (Boolean)object;
		}else {
			try {
				return Boolean.valueOf(object.toString());
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	@Override
	public byte[] getBytes(String key) {
		Object object =  getAttribute(key);
		// Missing keys and non-byte[] values both give null; a String is not encoded to bytes.
		if (object instanceof byte[]) {
			return (byte[])object;
		}else {
			return null; 
		}
	}

	@Override
	public Double getDouble(String key) {
		Object object =  getAttribute(key);
		if (object == null) {
			return null;
		}else if (object instanceof Double) {
			return (Double)object;
		}else {
			// A stored value whose text is not numeric, such as "abc", makes this throw
			// NumberFormatException.
			return Double.valueOf(object.toString());
		}
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		Object object =  getAttribute(key);
		if (object == null) {
			return defaultValue;
		}else if (object instanceof Double) {
			return (Double)object;
		}else {
			try {
				return Double.valueOf(object.toString());
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	@Override
	public Integer getInt(String key) {
		Object object =  getAttribute(key);
		if (object == null) {
			return null;
		}else if (object instanceof Integer) {
			return (Integer)object;
		}else {
			// Stored "3.5", or a Long beyond int range, throws NumberFormatException here.
			return Integer.valueOf(object.toString());
		}
	}

	@Override
	public int getInt(String key, int defaultValue) {
		Object object =  getAttribute(key);
		if (object == null) {
			return defaultValue;
		}else if (object instanceof Integer) {
			return (Integer)object;
		}else {
			try {
				// Stored "12" returns 12, while stored "x" falls back to defaultValue.
				return Integer.valueOf(object.toString());
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	@Override
	public Long getLong(String key) {
		Object object =  getAttribute(key);
		if (object == null) {
			return null;
		}else if (object instanceof Long) {
			return (Long)object;
		}else {
			return Long.valueOf(object.toString());
		}
	}

	@Override
	public long getLong(String key, long defaultValue) {
		Object object =  getAttribute(key);
		if (object == null) {
			return defaultValue;
		}else if (object instanceof Long) {
			return (Long)object;
		}else {
			try {
				return Long.valueOf(object.toString());
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	@Override
	public String getString(String key) {
		Object object =  getAttribute(key);
		if (object == null) {
			return null;
		}else{
			// Any non-null value comes back as its toString text.
			return object.toString();
		}
	}
	
	@Override
	public List getList(String key) {
		Object object =  getAttribute(key);
		// No conversion: a value that is not a List, an array included, yields null as a missing
		// key does.
		if (object instanceof List) {
			return (List)object;
		}else{
			return null;
		}
	}

}
