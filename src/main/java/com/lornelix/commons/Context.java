/*
 * Serializable interface for a keyed value store with an id: values go in by string key or by the
 * value alone, and come out by key, by class, or through typed getters.
 */
package com.lornelix.commons;

import java.io.Serializable;
import java.util.List;

/**
 * 上下文
 */
public interface Context extends Serializable {

	String getId();

	void setAttribute(String key, Object value);

	void setAttribute(Object value);

	Object getAttribute(String key);

	Object getAttribute(Class attribute);

	void removeAttribute(Object key);

	void set(String key, Object value);

	void set(Object value);

	<T> T get(Class<T> cls);

	Object get(String key);

	<T> T get(String key, Class<T> cls);

	void remove(Object key);

	Boolean getBoolean(String key);

	/**
	 * Typed getters come in pairs: the boxed form takes only a key, and the primitive form also
	 * takes a default value.
	 */
	boolean getBoolean(String key, boolean defaultValue);

	byte[] getBytes(String key);

	Double getDouble(String key);

	double getDouble(String key, double defaultValue);

	Integer getInt(String key);

	int getInt(String key, int defaultValue);

	Long getLong(String key);

	long getLong(String key, long defaultValue);

	String getString(String key);

	List getList(String key);
}
