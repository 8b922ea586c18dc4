/*
 * Camera callback for the message screen that uploads a captured photo's raw bytes into the
 * current chat, making the same upload call and panel changes as picking a file. Fire and confirm
 * run the upload; dismiss retakes when a shot exists and otherwise closes the camera.
 */
package unnamed;

// 消息屏幕拍照上传处理类：处理拍照后的上传流程
final class FileUploadHandler implements ActivateListener {
    // 所属消息屏幕
    private final MessageScreen owner;

    // 构造函数，传入所属消息屏幕
    FileUploadHandler(MessageScreen owner) {
        this.owner = owner;
    }

    // FIRE 键回调（已拍照时）：与确认处理相同
    public final void onFire(Object data) {
        onLeftSoftKey(data);
    }

    // 处理拍照结果并上传文件
    public final void onLeftSoftKey(Object data) {
        // 获取相机捕获的原始字节数据
        byte[] fileData = CameraCapture.getImageData();
        if (fileData == null) {
            CameraCapture.close();
            return;
        }

        // 检查文件大小限制（小于 1MB）
        if (fileData.length >= 1048576) {
            // 文件过大，显示错误消息
            MessageScreen.showNoticeOn(this.owner, Strings.get(699));
            // On a too-large capture the camera is left open, so the user can still retake or
            // dismiss.
            return;
        }

        // 创建缓存流用于文件上传
        CachedStream cachedStream = new CachedStream(fileData);
        // 获取当前聊天上下文
        RecentItem chatContext = (RecentItem) MessageScreen.currentChatOf(this.owner);

        // 开始上传
        PollTask2.startGroupUpload(chatContext, fileData.length, cachedStream);

        // 更新 UI 状态
        MessageScreen.enterPanelState(this.owner, 5);
        // 设置字段可编辑状态
        MessageScreen.markPressed(this.owner, true);

        // 设置待执行任务标记
        MessageScreen.markPendingKick(this.owner, true);

        // 更新命令键
        MessageScreen.setPanelActionText(this.owner, Strings.get(2));

        // 设置状态文本
        MessageScreen.setStatusTextOf(this.owner, Strings.get(696));

        // The camera is closed only after the upload has been started and the panel updated.
        CameraCapture.close();
    }

    // 关闭回调：已拍摄则重拍，否则关闭屏幕
    public final void onRightSoftKey(Object data) {
        if (CameraCapture.isCaptured()) {
            // 已经有拍摄结果，重新拍照
            CameraCapture.retake();
            return;
        }
        CameraCapture.close();
    }
}
