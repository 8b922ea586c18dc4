/*
 * Callback interface whose one method takes an int code and RecordInfo.
 */
package unnamed;

public interface EventListener2
{
  void onEvent(int code, RecordInfo info);
}
