package com.liferay.petra.reflect;

import java.lang.reflect.Method;

/**
 * Stands in for Liferay's ReflectionUtil (com.liferay.petra.reflect), which ConfigurableUtil calls:
 * the real class reads Field.modifiers when it is initialized, which JDK 12 and later hide, so it
 * can't be loaded here. Only the method ConfigurableUtil calls; making ClassLoader.defineClass
 * accessible needs --add-opens java.base/java.lang=ALL-UNNAMED.
 */
public class ReflectionUtil {
	public static Method getDeclaredMethod(final Class<?> clazz, final String name, final Class<?>... parameterTypes)
			throws Exception {
		final Method method = clazz.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}
}
