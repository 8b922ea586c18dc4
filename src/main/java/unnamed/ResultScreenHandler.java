package unnamed;

// 群图片每日上限提示框回调：确认时关闭提示并打开会员页面，返回时只关闭提示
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
     * Confirm closes the daily-limit dialog and opens the VIP page, the same link as the VIP tip
     * in the message list.
     */
    public final void onLeftSoftKey(Object data) {
        MessageScreen.mainScreenOf(this.owner).dialog.hide();
        MessageScreen.mainScreenOf(this.owner).getLinkOpener().open(12, 0L, null);
    }

    public final void onRightSoftKey(Object data) {
        MessageScreen.mainScreenOf(this.owner).dialog.hide();
    }
}
