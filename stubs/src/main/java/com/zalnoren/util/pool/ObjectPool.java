/*
 * Stand-in for the maker's utility library: com.zalnoren.util.pool.ObjectPool.
 */
package com.zalnoren.util.pool;

import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * Pool of reusable instances of one class. getObject hands out a released instance, or a new one
 * made with the class's no-argument constructor (which may be private). The caller resets an
 * instance before releasing it.
 */
public class ObjectPool {

	private Constructor constructor;
	private Vector free;
	private int maxFree;

	/**
	 * @param clazz the pooled class
	 * @param initial the initial capacity of the free list
	 * @param increment how much the free list grows when full
	 * @param max the most released instances kept; 0 or less keeps all of them
	 */
	public ObjectPool(Class clazz, int initial, int increment, int max) {
		try {
			constructor = clazz.getDeclaredConstructor(new Class[0]);
			constructor.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getName() + " has no usable no-argument constructor: " + e);
		}
		free = new Vector((initial > 0) ? initial : 4, (increment > 0) ? increment : 0);
		maxFree = max;
	}

	public Object getObject() {
		synchronized (free) {
			int size = free.size();
			if (size > 0) {
				Object o = free.elementAt(size - 1);
				free.removeElementAt(size - 1);
				return o;
			}
		}
		try {
			return constructor.newInstance(new Object[0]);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create " + constructor.getDeclaringClass().getName() + ": " + e);
		}
	}

	public void releaseObject(Object o) {
		if (o == null) return;
		synchronized (free) {
			if (maxFree > 0 && free.size() >= maxFree) return;
			// a second release of the same instance must not hand it out twice
			for (int i = free.size() - 1; i >= 0; i--) {
				if (free.elementAt(i) == o) return;
			}
			free.addElement(o);
		}
	}
}
