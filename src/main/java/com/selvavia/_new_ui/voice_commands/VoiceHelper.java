/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package main.java.com.selvavia._new_ui.voice_commands;

public class VoiceHelper {
}
