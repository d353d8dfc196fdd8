/*
 * Lists a sync's four states: not yet started, running, succeeded, failed.
 */
package bralelix.renvivex;

public enum ToneSyncStatus {
    UNINITIALIZED,

    SYNC_STARTED,

    SYNC_SUCCESSFUL,

    SYNC_FAILED
}
