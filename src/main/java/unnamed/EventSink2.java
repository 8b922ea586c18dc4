package unnamed;

/**
 * Where an event reporter hands the requests it builds: the sink sends each request through its
 * dispatchers.
 */
public interface EventSink2 {
  void dispatchItem(HttpRequest job);
}
