/*
 * Receives named events, optionally with their sender; both default to ignoring them.
 */
package de.obvenor.javafx.utils;

public interface Mediator {
	default void handle(String event) {}

	default void handle(String event, Mediatus mediatus) {}
}
