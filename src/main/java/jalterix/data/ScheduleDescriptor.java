package jalterix.data;

/**
 * A scheduled task of the controller.
 */
public class ScheduleDescriptor extends EIObject {
    public int getIdentifier() {
        // The record uid; the cast keeps its low 32 bits.
        return (int) uid();
    }
}
