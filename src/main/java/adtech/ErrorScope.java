/*
 * The tests expect a failed ad request to carry the scope XandrAdService.
 */
package adtech;

/** Where an analytics error comes from: this library, or the ad service. */
public enum ErrorScope {
    AdtechStackCore,
    XandrAdService
}
