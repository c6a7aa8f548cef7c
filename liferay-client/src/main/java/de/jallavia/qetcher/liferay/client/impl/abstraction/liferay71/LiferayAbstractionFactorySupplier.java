/*
 * Holds one process-wide LiferayAbstractionFactory, created eagerly with the default
 * implementation; setInstance replaces it for all later getInstance callers, such as DLToolImpl.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

public class LiferayAbstractionFactorySupplier {

	private LiferayAbstractionFactorySupplier() {
	}

	private static LiferayAbstractionFactory liferayAbstractionFactory = new LiferayAbstractionFactoryImpl();

	public static LiferayAbstractionFactory getInstance() {
		return liferayAbstractionFactory;
	}

	public static void setInstance(final LiferayAbstractionFactory instance) {
		liferayAbstractionFactory = instance;
	}

}
