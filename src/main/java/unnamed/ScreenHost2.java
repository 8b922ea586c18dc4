package unnamed;

/**
 * Receives the answer of a confirm/cancel prompt; source is the prompt that was answered.
 */
public interface ScreenHost2 {
   void onConfirm(Object source);

   void onCancel(Object source);
}
