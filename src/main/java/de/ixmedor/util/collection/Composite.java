package de.ixmedor.util.collection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the Composite Pattern using Proxies.
 * <p>
 * Composite contains a generic list of objects made available through an
 * invocation handler. Note that no method on composite object is visible, so
 * all components should share the same interface.
 * </p>
 * <p>
 * Methods on a Composite are simply delegated to all elements iteratively,
 * thus possibly returning the results of only the last one; because of this,
 * this impl is mostly useful for void methods. Feel free to create your own
 * delegation strategy.
 * </p>
 * <p>
 * <b>Note:</b> that all created dynamic instances as Proxies have to be
 * interfaces.
 * </p>
 */
public class Composite<T> {

	/**
	 * Live list: components added after the proxy exists still receive calls.
	 */
	private List<T> components_ = new LinkedList<T>();
	private Class<T> class_;
	private T proxy_;

	/**
	 * Only interfaces the class declares itself are considered, and the first one wins. The cast
	 * to T made from it is unchecked.
	 */
	private static Class<?> getFirstInterface(Class<?> c) {
		if (c.isInterface()) return c;
		Class<?>[] ff = c.getInterfaces();
		if (ff.length == 0)
			throw new IllegalArgumentException("Failed to create proxy for "
				+ "Composite, type " + c + " does not implement an interface.");
		return ff[0];
	}

	@SafeVarargs
	public Composite(Class<T> interfaze, T... components) {
		class_ = interfaze;
		for (T t : components) components_.add(t);
	}

	@SafeVarargs
	public Composite(T... components) {
		for (T t : components) components_.add(t);
	}

	public void add(T comp) {
		components_.add(comp);
	}

	public List<T> getComponents() {
		return components_;
	}

	/**
	 * Builds the proxy once and caches it, fixing the proxied interface at that point.
	 */
	public T asInstanceOfComponentType() {
		if (proxy_ == null) {
			if (class_ == null) {
				if (components_.isEmpty())
					throw new IllegalStateException("No components in Composite,"
							+ " unable to create proxy.");

				class_ = (Class<T>)getFirstInterface(components_.get(0).getClass());
			}
			InvocationHandler h = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args)
						throws Throwable {
					// Calls every component in list order and returns the last result. With no
					// components it returns null, which fails for a primitive return type.
					Object o = null;
					for (T t : components_) o = method.invoke(t, args);
					return o;
				}
			};
			proxy_ = (T)Proxy.newProxyInstance(class_.getClassLoader(),
					new Class[] { class_ }, h);
		}
		return proxy_;
	}
}
