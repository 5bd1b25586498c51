/*
 * Checked exception carrying a message and an optional cause, thrown by AudioFft when the recorder
 * cannot be set up or started.
 */
package org.alrerio.spectrum.audio;

/**
 * Audio error.
 */
public class AudioException extends Exception {
    public AudioException(String message) {
        super(message);
    }

    public AudioException(String message, Throwable cause) {
        super(message, cause);
    }
}
