package de.ixmedor.util.error;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * An exception that can basically consist of other exceptions with the ability
 * to add more to it at will, and the most common exception interface methods
 * being redirected to the subordinate components.
 * 
 *
 */
public class CompositeException extends Exception {
	
// Construction

	public CompositeException() {
		super();
	}

	public CompositeException(String message) {
		super(message);
	}

	public CompositeException(Throwable cause) {
		super(cause);
	}

	public CompositeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CompositeException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}	

	
// Interface

	public void add(Exception e) {
		components_.add(e);
	}
	
	public List<Exception> getComponents() {
		// Returns the live backing list, so changes made by the caller change the components of
		// this exception.
		return components_;
	}
	
	public int size() {
		return components_.size();
	}
	

// The whole purpose of this class

	/**
	 * Prints all stored components including indices.
	 */
	public void printStackTrace() {
		{ int i = 0; for (Exception e : components_) {
			// The overrides print only the components, each under its index and separated by a
			// blank line. This exception's own message, stack and cause are never printed, and
			// with no components nothing is printed at all.
			if (i > 0) System.out.println();
			System.out.println(i + ":");
			e.printStackTrace();
			i++;
		}}
	}
	
	/**
	 * Prints all stored components including indices.
	 */
	public void printStackTrace(PrintStream s) {
		{ int i = 0; for (Exception e : components_) {
			if (i > 0) s.println();
			s.println(i + ":");
			e.printStackTrace(s);
			i++;
		}}
	}
	
	/**
	 * Prints all stored components including indices.
	 */
	public void printStackTrace(PrintWriter w) {
		{ int i = 0; for (Exception e : components_) {
			if (i > 0) w.println();
			w.println(i + ":");
			e.printStackTrace(w);
			i++;
		}}
	}

// Storage
	
	private final List<Exception> components_ = new LinkedList<Exception>(); 
}
