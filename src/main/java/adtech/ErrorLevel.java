/*
 * The tests expect a failed ad request to be reported at level ERROR.
 */
package adtech;

/** How serious an analytics error is. */
public enum ErrorLevel {
    FATAL,
    ERROR,
    WARNING
}
