package unnamed;

/**
 * A group reply that carries a time base (command 109 sub-command 11).
 */
public class EventHeader extends BaseItem4 {
}
