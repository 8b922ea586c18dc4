package unnamed;

/**
 * Something that can be closed.
 */
public interface Resettable {

    /**
     * Closes this object.
     */
    void close();
}
