package unnamed;

/**
 * Marker type of the main screen as a receiver of application events. No member is called
 * through this type.
 */
public interface EventSink {
}
