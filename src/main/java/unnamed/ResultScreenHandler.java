package unnamed;

// 消息屏幕提示框回调：确认时恢复菜单并重置设置，关闭时恢复菜单
final class ResultScreenHandler implements ActivateListener {
    // 所属消息屏幕
    private final MessageScreen owner;

    // 构造函数，传入所属消息屏幕
    ResultScreenHandler(MessageScreen owner) {
        this.owner = owner;
    }

    public final void onFire(Object data) {
    }

    /**
     * Confirm resumes the menu and then resets settings; dismiss below only resumes it.
     */
    public final void onLeftSoftKey(Object data) {
        MessageScreen.getHost(this.owner).softKeyMenu.onResume();
        MessageScreen.getHost(this.owner).resetSettings();
    }

    public final void onRightSoftKey(Object data) {
        MessageScreen.getHost(this.owner).softKeyMenu.onResume();
    }
}
