package de.ixmedor.util.error;

/**
 * A class of error utility methods.
 * 
 */
public abstract class ErrorUtils {

	private static final String indentStep_ = "  ";

	/**
	 * A type-safe number representing a policy on how to display the stack
	 * trace in an error representation.
	 * 
	 */
	public static class ErrorRepPolicy {
		private final int value_;
		
		public ErrorRepPolicy(int value) {
			super();
			// Below zero only -2 and -1 have a meaning; 0 means title only, and n > 0 caps the
			// number of stack frames printed.
			if (value < -2) throw new IllegalArgumentException("ErrorRepPolicy value must be in range -2, -1, 0 .. n (is " + value + ").");
			value_ = value;
		}
		
		private int maxFrames() {
			return value_;
		}
		
		/**
		 * Show all frames in the stack trace.
		 */
		public static final ErrorRepPolicy ALL = new ErrorRepPolicy(-2);
		
		/**
		 * Show nothing.
		 */
		public static final ErrorRepPolicy NOTHING = new ErrorRepPolicy(-1);

		/**
		 * Show only title and message.
		 */
		public static final ErrorRepPolicy TITLE_ONLY = new ErrorRepPolicy(0);
	}

	private static boolean comesShowableElement(Throwable t, ErrorRepPolicy erMiddle, ErrorRepPolicy erDeepest) {
		// True if a later element will be printed: the deepest one unless its policy is NOTHING,
		// or, when t still has a cause, a middle one. rpTop plays no part, since the top is never
		// reached again.
		return erDeepest != ErrorRepPolicy.NOTHING || 
				t.getCause() != null && erMiddle != ErrorRepPolicy.NOTHING;
	}

	
	/**
	 * Returns a condensed representation of an exception, in case all available
	 * detailed error data on the exception itself and its causes is available
	 * somewhere else, and only the minimal essential information on its genesis
	 * shall appear in the log (if any).
	 * 
	 * @return A minimum representation of what went wrong in the form of:
	 *   exception title and message, stack subsequent stack frames, eventual "caused by:"
	 *   and that nesting scheme again until there no more causes.
	 */
	public static String getRepresentation(Throwable top, ErrorRepPolicy rpTop, ErrorRepPolicy rpMiddle, ErrorRepPolicy rpDeepest) {
		StringBuilder b = new StringBuilder();
		String indent = "";
		Throwable cause = null;
		Throwable t = top;
		while (t != null) {
			cause = t.getCause();
			// The innermost exception always gets rpDeepest, even when it is the top itself; e.g.
			// the one-argument overload shows up to 12 frames for an exception without cause.
			ErrorRepPolicy r = cause == null ? rpDeepest : (t == top ? rpTop : rpMiddle);
			if (r == ErrorRepPolicy.NOTHING) {
				// A hidden element adds neither a "Caused by:" line nor indentation. The walk only
				// goes on if something further down the chain will still be printed; otherwise the
				// result stays empty from here.
				if (cause != null && comesShowableElement(cause, rpMiddle, rpDeepest)) {
					t = cause;
					continue;
				}
				break;
			}

			b.append(indent).append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
			if (r != ErrorRepPolicy.TITLE_ONLY) {
				int f = 0;
				for (StackTraceElement ste : t.getStackTrace()) {
					// Policies are compared by identity, so only the shared constants get the
					// special handling. Any other value caps the frame count: with 8, frames 0 to
					// 7 are printed and the loop stops before the ninth.
					if (r != ErrorRepPolicy.ALL  &&  f++ >= r.maxFrames()) break;		
					b.append(indent).append(ste.toString()).append("\n");
				}
			}
			// The header is only written when its target will print something, so the output never
			// ends with a bare "Caused by:".
			if (cause != null && comesShowableElement(cause, rpMiddle, rpDeepest)) {
				b.append(indent).append("Caused by:\n"); 
				t = cause;
				// Each printed cause is indented two spaces further than the printed element
				// before it.
				indent += indentStep_;
			} else break;
		}
		return b.toString();
	}

	/**
	 * Returns a condensed representation of an exception, in case all available
	 * detailed error data on the exception itself and its causes is available
	 * somewhere else, and only the minimal essential information on its genesis
	 * shall appear in the log (if any).
	 * 
	 * @return A minimum representation of what went wrong in the form of:
	 *   exception title and message, stack subsequent stack frames, eventual "caused by:"
	 *   and that nesting scheme again until there no more causes.
	 */
	public static String getRepresentation(Throwable top, ErrorRepPolicy rpTopAndMiddle, ErrorRepPolicy rpDeepest) {
		return getRepresentation(top, rpTopAndMiddle, rpTopAndMiddle, rpDeepest);
	}
	
	/**
	 * Returns a condensed representation of an exception, in case all available
	 * detailed error data on the exception itself and its causes is available
	 * somewhere else, and only the minimal essential information on its genesis
	 * shall appear in the log (if any).
	 * 
	 * @return A minimum representation of what went wrong in the form of:
	 *   exception title and message, stack subsequent stack frames, eventual "caused by:"
	 *   and that nesting scheme again until there no more causes.
	 */
	public static String getRepresentation(Throwable top, ErrorRepPolicy rp) {
		return getRepresentation(top, rp, rp, rp);
	}
	
	
	/**
	 * Returns a condensed representation of an exception, in case all available
	 * detailed error data on the exception itself and its causes is available
	 * somewhere else, and only the minimal essential information on its genesis
	 * shall appear in the log (if any).
	 * <br><br>
	 * Like <pre>@code{getRepresentation(top, new ErrorRepPolicy(8), ErrorRepPolicy.NOTHING, new ErrorRepPolicy(12))}</pre>
	 * 
	 * @return A minimum representation of what went wrong in the form of:
	 *   exception title and message, stack subsequent stack frames, eventual "caused by:"
	 *   and that nesting scheme again until there no more causes.
	 */
	public static String getRepresentation(Throwable top) {
		// The top gets up to 8 frames, middle causes are hidden, and the innermost cause gets up
		// to 12 frames.
		return getRepresentation(top, new ErrorRepPolicy(8), ErrorRepPolicy.NOTHING, new ErrorRepPolicy(12));
	}
	

	/**
	 * Returns the ultimate cause of the given exception, 
	 * i.e. the oldest/deepest/... exception in the "caused by" chain or the 
	 * exeption itself, if it doesn't have a cause.
	 * 
	 *
	 */
	public static Throwable getUltimateCause(Throwable t) {
		Throwable c = null; 
		while ((c = t.getCause()) != null) t = c;
		return t;
	}

	/**
	 * Inquires whether the causes chain (if any) of a given exception root
	 * contains in any element an exception equal to any from the provided list
	 * of types.
	 * <br>
	 * Useful to look for the causes of not directly accessible exceptions.
	 * 
	 * @param root
	 *            Root
	 * @param typesInQuestion
	 *            Type(s) to inquire
	 * @return Whether in case of direct causes contained at least one element
	 *         equals one from the provided type(s)
	 */
	@SafeVarargs
	public static boolean containsInCausesChain(
			Throwable root, 
			Class<? extends Throwable>... typesInQuestion) {
		// The root itself is not tested. isAssignableFrom also matches subclasses, and an empty
		// type list always gives false.
		Throwable t = root.getCause();
		while (t != null) {
			for (Class<? extends Throwable> q : typesInQuestion) {
				if (t.getClass() == q ||
					q.isAssignableFrom(t.getClass())) return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * Inquires whether the causes chain of a given exception root contains in
	 * any element an exception equal to any from the provided list of types, or
	 * the root itself has a type equal to any of type(s) in the list.
	 * <br>
	 * Useful to look for the causes of not directly accessible exceptions.
	 * 
	 * @param root
	 *            Root
	 * @param typesInQuestion
	 *            Type(s) to inquire
	 * @return Whether in case of direct causes contained at least one element
	 *         equals one from the provided type(s) or the root equals one from
	 *         the list
	 */
	@SafeVarargs
	public static boolean isOrContainsInCausesChain(
			Throwable root, 
			Class<? extends Throwable>... typesInQuestion) {
		// Same as containsInCausesChain, except that the root is tested first.
		Throwable t = root;
		while (t != null) {
			for (Class<? extends Throwable> q : typesInQuestion) {
				if (t.getClass() == q ||
					q.isAssignableFrom(t.getClass())) return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * Inquires whether the causes chain (if any) of a given exception root
	 * contains in any element an exception's type equal to test type and has
	 * the message indicated (null means none).
	 * <br>
	 * Useful to look for the causes of not directly accessible exceptions.
	 * 
	 * @param root
	 *            Root
	 * @param typeInQuestion
	 *            Type to inquire
	 * @param message
	 *            Message to expect (null means none)
	 * @return Whether in case of direct causes contained at least one element
	 *         equals the type and message indicated
	 */ 
	public static boolean containsInCausesChain(
			Throwable root, 
			Class<? extends Throwable> typeInQuestion, 
			String message) {
		Throwable t = root.getCause();
		while (t != null) {
			// A null message only matches an element that has no message; otherwise the messages
			// must be equal.
			if ((t.getClass() == typeInQuestion ||
				typeInQuestion.isAssignableFrom(t.getClass())) &&
				((message == null && t.getMessage() == null) ||
				(message != null &&  message.equals(t.getMessage())))
				) return true;
			t = t.getCause();
		}
		return false;
	}

	/**
	 * Inquires whether the causes chain of a given exception root contains in
	 * any element an exception's type equal to test type and has the message
	 * indicated (null means none), or the root itself has a type equal to test
	 * type and has the message indicated (null means none).
	 * <br>
	 * Useful to look for the causes of not directly accessible exceptions.
	 * 
	 * @param root
	 *            Root
	 * @param typeInQuestion
	 *            Type to inquire
	 * @param message
	 *            Message to expect (null means none)
	 * @return Whether in case of direct causes contained at least one element
	 *         equals the type and message indicated or the root is of type and
	 *         message indicated
	 */ 
	public static boolean isOrContainsInCausesChain(
			Throwable root, 
			Class<? extends Throwable> typeInQuestion, 
			String message) {
		Throwable t = root;
		while (t != null) {
			if ((t.getClass() == typeInQuestion ||
				typeInQuestion.isAssignableFrom(t.getClass()))  &&
				((message == null && t.getMessage() == null) ||
				(message != null &&  message.equals(t.getMessage())))
				) return true;
			t = t.getCause();
		}
		return false;
	}

}
