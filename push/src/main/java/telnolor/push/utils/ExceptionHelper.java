/*
 * Walks a throwable's cause chain, either to the first link of a given type or past wrapper layers
 * to the first cause that is not a wrapper.
 */
package telnolor.push.utils;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ExceptionHelper {

	/**
	 * Returns null when no link matches, and also for a null source.
	 */
	public static <E> E findThrowable(Throwable source, Class<E> exClass) {
		if (source == null)
			return null;

		if (exClass.isInstance(source)) {
			return (E) source;
		} else {
			return findThrowable(source.getCause(), exClass);
		}
	}

	public static Throwable findFirst(Throwable source, Class<? extends Throwable>... exceptions) {
		boolean found = false;

		for (Class<? extends Throwable> exClass : exceptions) {
			if (exClass.isInstance(source)) {
				found = true;
				break;
			}
		}

		// For example, a CompletionException wrapping an IOException yields the IOException, while
		// a wrapper with no cause is returned itself.
		if (found && source.getCause() != null) {
			return findFirst(source.getCause(), exceptions);
		} else {
			return source;
		}
	}

	public static Throwable findLoggableException(Throwable source) {
		return findFirst(source, CompletionException.class, ExecutionException.class);
	}

}
