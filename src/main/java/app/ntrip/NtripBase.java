package app.ntrip;

/**
 * The correction protocol of a device; NtripClient is the one that exists.
 */
public interface NtripBase {
}
