/*
 * The tests expect a failed ad request to be reported with API_ERROR.
 */
package adtech;

/** What kind of fault an analytics error reports. */
public enum ErrorCode {
    UNKNOWN,
    API_ERROR
}
