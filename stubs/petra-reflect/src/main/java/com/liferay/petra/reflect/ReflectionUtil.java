package com.liferay.petra.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stands in for Liferay's ReflectionUtil (com.liferay.petra.reflect), which ConfigurableUtil and the
 * kernel's ProxyUtil and ServiceProxyFactory call: the real class reads Field.modifiers when it is
 * initialized, which JDK 12 and later hide, so it can't be loaded here. Only the methods they call;
 * making ClassLoader.defineClass and Proxy.h accessible needs --add-opens java.base/java.lang=ALL-UNNAMED
 * and --add-opens java.base/java.lang.reflect=ALL-UNNAMED.
 */
public class ReflectionUtil {
	public static Method getDeclaredMethod(final Class<?> clazz, final String name, final Class<?>... parameterTypes)
			throws Exception {
		final Method method = clazz.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	public static Field getDeclaredField(final Class<?> clazz, final String name) throws Exception {
		final Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Throws the given throwable, checked or not, without declaring it; callers write
	 * "throw ReflectionUtil.throwException(t)" or use the result as the value they can't return.
	 */
	public static <T> T throwException(final Throwable throwable) {
		return ReflectionUtil.<T, RuntimeException>doThrowException(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T, E extends Throwable> T doThrowException(final Throwable throwable) throws E {
		throw (E) throwable;
	}
}
