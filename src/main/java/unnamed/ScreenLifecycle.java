package unnamed;

// 提示框回调：关闭时恢复软键菜单
final class ScreenLifecycle implements ActivateListener {
    // 所属浏览器主类
    private final WapBrowser owner;

    // 构造函数，传入所属浏览器主类
    ScreenLifecycle(WapBrowser owner) {
        this.owner = owner;
    }

    // 显示回调（空实现）
    public final void onFire(Object data) {
    }

    // 确认回调（空实现）
    public final void onLeftSoftKey(Object data) {
    }

    // 关闭回调：恢复软键菜单
    public final void onRightSoftKey(Object data) {
        // Only dismissal closes the prompt; show and confirm leave it as is.
        this.owner.host.dialog.hide();
    }
}
