package unnamed;

/**
 * Edits the text of a page's input field on behalf of the page: showInput opens a text box whose
 * result comes back through DocumentPage.commitInput.
 */
public interface InputTarget {
    void showInput(String title, String content, boolean numeric, String format, int maxLength);

    void showAttachmentPicker();
}
