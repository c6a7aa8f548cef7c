// Helper of the stand-ins for the Liferay 7.1 host: Liferay's interfaces are large, so each stand-in
// implements only the members the jobs call, as a java.lang.reflect.Proxy.
package de.jallavia.qetcher.stub.liferay;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an implementation of an interface from handlers by method name (all overloads of a name
 * share one handler, which tells them apart by their arguments). Any other method throws
 * UnsupportedOperationException naming it; toString, hashCode and equals are the proxy's own.
 */
final class Proxies {
	interface Handler {
		Object invoke(Object[] args) throws Exception;
	}

	static final class Builder<T> {
		private final Class<T> type;
		private final String name;
		private final Map<String, Handler> handlers = new HashMap<>();

		private Builder(final Class<T> type, final String name) {
			this.type = type;
			this.name = name;
		}

		Builder<T> on(final String method, final Handler handler) {
			handlers.put(method, handler);
			return this;
		}

		T build() {
			final Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
				final Object[] actualArgs = args == null ? new Object[0] : args;
				final Handler handler = handlers.get(method.getName());
				if (handler != null) {
					return handler.invoke(actualArgs);
				}
				switch (method.getName()) {
				case "toString":
					return name;
				case "hashCode":
					return System.identityHashCode(self);
				case "equals":
					return self == actualArgs[0];
				default:
					throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not stood in for");
				}
			});
			return type.cast(proxy);
		}
	}

	private Proxies() {
	}

	static <T> Builder<T> of(final Class<T> type, final String name) {
		return new Builder<>(type, name);
	}
}
