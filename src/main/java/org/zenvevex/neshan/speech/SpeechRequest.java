/*
 * Wraps one text string, which TextToSpeechService reads back as the query text for a speech
 * request.
 */
package org.zenvevex.neshan.speech;

public class SpeechRequest {
    String string;

    public SpeechRequest(String string) {
        this.string = string;
    }
}
