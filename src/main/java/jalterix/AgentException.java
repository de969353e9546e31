package jalterix;

/**
 * The agent could not be reached, or refused a request of its own (login, lock).
 */
public class AgentException extends Exception {
    /**
     * agentRequest puts the refused request line and its status into msg.
     */
    public AgentException(String msg) {
        super(msg);
    }
}
