/*
 * Stands for an unidentified CameraX internal type (minified A.G0_2); PiiTaskRunner kind 28 only
 * casts to it.
 */
package A;

public interface G0_2 {
}
