/*
 * Empty final class with no fields or methods; it holds no state.
 */
package ibc.mobile.sport.workers;

public final class TrackExportWorker$$ExternalSyntheticBackport0 {

}
