package jalterix.snapshot;

/**
 * The agent refused a snapshot command; status is the status it answered.
 */
public class SnapshotException extends Exception {
    public int status;

    public SnapshotException(int status) {
        super("snapshot command failed with status " + status);
        // Public so that callers can act on the agent's status code.
        this.status = status;
    }
}
