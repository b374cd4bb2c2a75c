/*
 * Calls methods by name through reflection. Invoker gathers a method name, ordered parameter types
 * with their arguments, and optionally a class for a static call. invoke then resolves the method
 * with findMethod and calls it on the target, or on no instance.
 */
package com.appnext.appnextsdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {

	// find methods also in super classes
	public static Method findMethod(Class<?> clazz, String name,
			Class<?>... paramTypes) throws NoSuchMethodException {
		// getDeclaredMethod finds non-public methods too; the search follows only the superclass
		// chain, not interfaces, and a null class fails at once.
		while (clazz != null) {
			try {
				return clazz.getDeclaredMethod(name, paramTypes);
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchMethodException();
	}

	public static class Invoker {
		private final Object target;
		private final String methodName;
		private List<Class<?>> paramTypes;
		private List<Object> args;

		private boolean accessible;
		private boolean staticCall;
		private Class<?> targetClass;

		public Invoker(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
			this.paramTypes = new ArrayList<Class<?>>();
			this.args = new ArrayList<Object>();
			this.targetClass = (target != null ? target.getClass() : null);
		}

		/**
		 * Types match exactly: a method declared with a Context parameter is found via
		 * withArg(Context.class, ...), not via a subclass type.
		 */
		public <T> Invoker withArg(Class<T> paramType, T arg) {
			this.paramTypes.add(paramType);
			this.args.add(arg);
			return this;
		}

		public Invoker forClass(Class<?> targetClass) {
			this.staticCall = true;
			this.targetClass = targetClass;
			return this;
		}

		public Object invoke() throws Exception {
			Class<?>[] paramTypes = new Class<?>[this.paramTypes.size()];
			paramTypes = this.paramTypes.toArray(paramTypes);
			Method m = findMethod(this.targetClass, this.methodName, paramTypes);
			if (this.accessible) {
				m.setAccessible(true);
			}
			Object[] argsArray = this.args.toArray();
			if (this.staticCall) {
				return m.invoke(null, argsArray);
			} else {
				return m.invoke(this.target, argsArray);
			}
		}

	}
}
