package unnamed;

// 图片选择错误提示回调：确认时恢复软键菜单
final class ErrorScreenHandler implements ActivateListener {
    // 所属照片选择器
    private final PhotoPicker owner;

    // 构造函数，传入所属照片选择器
    ErrorScreenHandler(PhotoPicker owner) {
        this.owner = owner;
    }

    // 显示回调（空实现）
    public final void onFire(Object data) {
    }

    /**
     * Only confirm closes the alert, reached through the picker's browser.
     */
    public final void onLeftSoftKey(Object data) {
        PhotoPicker picker = this.owner;
        picker.owner.host.dialog.hide();
    }

    public final void onRightSoftKey(Object data) {
    }
}
