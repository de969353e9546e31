package jalterix;

/**
 * A controller answered a request with an error status. Status 1 means busy: try again.
 */
public class EIException extends Exception {
    /** The failed request, numbered as in Agent.VERBS. */
    public int opcode;
    /**
     * deleteTrunkGroup uses status 2 when no group matches.
     */
    public int status;

    public EIException(int opcode, int status) {
        super("request " + opcode + " failed with status " + status);
        this.opcode = opcode;
        this.status = status;
    }
}
