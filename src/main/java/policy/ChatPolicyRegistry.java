/*
 * The chat screening policy as one object: ChatNumberWords.registry holds it, the way a Kotlin
 * object's instance is held.
 */
package policy;

public interface ChatPolicyRegistry {
}
