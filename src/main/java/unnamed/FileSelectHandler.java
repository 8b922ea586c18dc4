/*
 * Handles the result of a file pick in the message screen and, for action 1, uploads the chosen
 * file into the current chat. A valid handle is size-checked, wrapped in a CachedStream and passed
 * to PollTask2.startGroupUpload, after which the panel moves into state 5 with its action and
 * status text updated. A negative handle shows an error message on the main screen instead.
 */
package unnamed;

// 消息屏幕文件选择处理类：处理文件选择结果，执行上传逻辑
final class FileSelectHandler implements Callback {
    // 所属消息屏幕
    private final MessageScreen owner;

    // 构造函数，传入所属消息屏幕
    FileSelectHandler(MessageScreen owner) {
        this.owner = owner;
    }

    // 选择完成回调
    public final void onFinished() {
    }

    public final void onProgress(int fileHandle, int action) {
        // A handle of 0 counts as a successful pick here; only negative handles reach the error
        // path below.
        if (fileHandle >= 0) {
            // 文件选择成功
            if (action == 1) {
                // 操作类型 1：上传文件
                long fileSize = FileStore.getFileSize(fileHandle);
                // A size of 0 or less starts no upload, so the handle is closed here before
                // returning.
                if (fileSize <= 0L) {
                    // 文件为空，显示错误消息
                    MessageScreen.showNoticeOn(this.owner, Strings.get(638));
                    FileStore.closeHandle(fileHandle);
                    return;
                }
                // The limit is 1048576 = 1024 * 1024 bytes, and a file of exactly that size is
                // already refused; for example a 2048-byte file passes both checks.
                if (fileSize >= 1048576L) {
                    // 文件大小达到 1MB，显示过大消息
                    MessageScreen.showNoticeOn(this.owner, Strings.get(699));
                    FileStore.closeHandle(fileHandle);
                    return;
                }
                // 读取文件内容为字节流
                CachedStream cachedStream = new CachedStream(fileHandle);
                // 获取当前聊天上下文
                RecentItem chatContext = (RecentItem) MessageScreen.currentChatOf(this.owner);

                // 开始上传
                PollTask2.startGroupUpload(chatContext, fileSize, cachedStream);

                // 更新 UI 状态
                MessageScreen.enterPanelState(this.owner, 5);

                // 设置字段为可编辑状态
                MessageScreen.markPressed(this.owner, true);

                // 标记有等待发送的消息
                MessageScreen.markPendingKick(this.owner, true);

                // 更新命令键
                MessageScreen.setPanelActionText(this.owner, Strings.get(2));

                // 设置状态文本
                MessageScreen.setStatusTextOf(this.owner, Strings.get(696));
            }

            // Actions other than 1 do nothing.
            return;
        }

        // 文件选择失败（fileHandle < 0）
        MessageScreen.mainScreenOf(this.owner).showMessage(Strings.get(534), 3);
    }
}
