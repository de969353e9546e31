package jalterix.snapshot;

/**
 * The host could not flush a volume's buffers before it was locked.
 */
public class DBFlushException extends Exception {
}
