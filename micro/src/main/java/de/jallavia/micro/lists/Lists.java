package de.jallavia.micro.lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Small list helpers.
 */
public final class Lists {
	private Lists() {
	}

	/**
	 * Copies the elements into an unmodifiable list; null gives an empty list, so builders may keep
	 * an empty collection as null.
	 */
	public static <T> List<T> newImmutableList(final Collection<? extends T> elements) {
		if (elements == null || elements.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(new ArrayList<>(elements));
	}
}
