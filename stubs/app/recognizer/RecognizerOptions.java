/*
 * Stands for the options a plugin's activity host is made with (a library type the host only
 * keeps).
 */
package app.recognizer;

public class RecognizerOptions {
}
