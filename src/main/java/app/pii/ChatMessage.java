/*
 * One chat message, or one earlier turn of the conversation, as the chat check receives it from
 * Dart: its id, the role of its sender and its text.
 */
package app.pii;

public final class ChatMessage {
    public final String id;
    public final String role;
    public final String text;

    public ChatMessage(String id, String role, String text) {
        this.id = id;
        this.role = role;
        this.text = text;
    }
}
