package de.ixmedor.util.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the commons-logging {@link Log} of a class.
 */
public final class MaasLogFactory {

	private MaasLogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
