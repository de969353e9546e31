package jalterix;

/**
 * A QuickFunc call failed: opcode is the failed controller request (0 when no request failed),
 * code the stage that failed.
 * It extends Throwable, not Exception, so the catch-all of a QuickFunc method does not turn a
 * code it throws itself into another (lockVolume's code 22).
 */
public class DSCmdException extends Throwable {
    /**
     * 0 when the failure was not a controller refusing a request.
     */
    public int opcode;
    public int code;

    public DSCmdException(int opcode, int code) {
        this(opcode, code, "opcode " + opcode + ", code " + code);
    }

    /** That stage failed with that exception: its request when a controller refused one, else 0. */
    public DSCmdException(Exception failure, int code) {
        // Any other exception, such as an AgentException or a runtime one, gives opcode 0, and
        // only code tells which stage failed.
        this(failure instanceof EIException ? ((EIException) failure).opcode : 0, code);
    }

    public DSCmdException(int opcode, int code, String msg) {
        super(msg);
        this.opcode = opcode;
        this.code = code;
    }
}
