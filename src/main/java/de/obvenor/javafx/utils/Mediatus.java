package de.obvenor.javafx.utils;

/**
 * marker interface for the senders of events passed to a Mediator
 */
public interface Mediatus {}
