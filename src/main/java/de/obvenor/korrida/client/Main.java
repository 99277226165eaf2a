/*
 * Launches the JavaFX application with KorridaClient as its Application class.
 */
package de.obvenor.korrida.client;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        Application.launch(KorridaClient.class,args);
    }
}
