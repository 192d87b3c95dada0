/*
 * A single-method sink for a text, implemented by the classes that store or parse it.
 */
package app.data;

/**
 * Takes a text that the consent page hands to the app.
 */
public interface DataHandler {

    void handle(String text);
}
