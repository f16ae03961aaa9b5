package com.fenreren.support;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Gives the implementation registered for a type in <code>META-INF/services/&lt;type's full name&gt;</code>.
 */
public class DependencyInjectionHelper {

	/**
	 * Returns an instance of the implementation registered for the given type.
	 * 
	 * @throws IllegalStateException
	 *             if no implementation is registered
	 */
	public static Object getImplementation(Class<?> type) {
		return getImplementation(type, true);
	}

	/**
	 * Returns an instance of the implementation registered for the given type; when none is registered, fails if
	 * mandatory, else returns null.
	 */
	public static Object getImplementation(Class<?> type, boolean mandatory) {
		Iterator<?> implementations = ServiceLoader.load(type).iterator();
		if (implementations.hasNext()) {
			return implementations.next();
		}
		if (mandatory) {
			throw new IllegalStateException("No implementation registered for " + type.getName());
		}
		return null;
	}
}
