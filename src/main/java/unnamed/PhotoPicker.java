/*
 * File-pick callback that loads a chosen image, checks its size, scales it to 40x40, encodes it as
 * PNG and starts the browser's image upload. Each failure is shown in the browser's dialog, with
 * an ErrorScreenHandler whose confirm hides that dialog. A handle of 0 or less shows a
 * selection-failed alert. The stream opened for a valid handle is closed on all four paths that
 * follow: too large, JPEG too large, success and exception.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 文件选择回调：处理文件选择完成后的图片上传
final class PhotoPicker implements Callback {
    // 所属浏览器主类
    final WapBrowser owner;

    // 构造函数，传入所属浏览器主类
    PhotoPicker(WapBrowser owner) {
        this.owner = owner;
    }

    // 选择完成（空实现）
    public final void onFinished() {
    }

    // 选择结果回调：处理文件选择完成后的图片上传
    public final void onProgress(int fileHandle, int action) {
        // One handler is created per call and shared by the three alert paths.
        ErrorScreenHandler errorHandler = new ErrorScreenHandler(this);

        // fileHandle > 0 表示文件选择成功
        if (fileHandle > 0) {
            // 读取文件内容
            CachedStream cachedStream = new CachedStream(fileHandle);
            System.gc();
            // 获取文件大小
            long fileSize = cachedStream.getLength();

            // 获取文件名和扩展名
            String fileName = FileStore.getFileName(fileHandle);
            // Only the last three characters are taken; a name shorter than three is used whole.
            String extension = fileName.length() < 3 ? fileName
                : fileName.substring(fileName.length() - 3, fileName.length());

            // 检查文件大小是否超过限制（100KB 限制）
            if (fileSize > 102400L) {
                // The 102400 = 100 * 1024 byte limit is checked before the JPEG limit; a file of
                // exactly 102400 bytes passes it.
                cachedStream.close();
                // 显示文件过大警告
                this.owner.host.dialog.open(
                    new StringBuffer().append(Strings.get(644)).append(100).append("K").toString(),
                    Strings.get(0), null, 3,
                    BrowserPage.ALERT_OK, errorHandler, true);
                return;
            }

            // JPEG 格式文件大小限制（20KB）
            if (("jpg".equals(extension.toLowerCase()) || fileName.toLowerCase().endsWith("jpeg"))
                    && fileSize > 20480L) {
                // Only files of at most 100K get here; the case-insensitive check caps "jpg" and
                // "jpeg" names at 20480 = 20 * 1024 bytes.
                cachedStream.close();
                // For example, photo.JPG of 30000 bytes passes the 100K check, but its lowercased
                // extension is jpg and 30000 > 20480, so this alert is shown.
                this.owner.host.dialog.open(
                    new StringBuffer().append("jpg\u6216\u8005jpeg\u683c\u5f0f")
                        .append(Strings.get(644)).append("20K").toString(),
                    Strings.get(0), null, 3,
                    BrowserPage.ALERT_OK, errorHandler, true);
                return;
            }

            // 重置读取位置
            cachedStream.reset();
            // Any exception while decoding, scaling, encoding or starting the upload closes the
            // stream and only prints the trace; no alert is shown to the user.
            try {
                // 读取字节数据并创建图片
                byte[] rawData = ImageUtil.readFully(cachedStream.stream);
                Image originalImage = Image.createImage(rawData, 0, rawData.length);

                // 将图片调整为 40x40
                Image resizedImage = ImageUtil.scaleImage(originalImage, 40, 40);

                // 将图片编码为 PNG 格式
                byte[] pngData = PngEncoder.toPng(resizedImage);
                System.gc();

                // 上传图片
                WapBrowser.startImageUpload(this.owner, pngData, 1, 4);
                // The stream stays open until the upload call has returned.
                cachedStream.close();
                System.gc();
            } catch (Exception e) {
                cachedStream.close();
                e.printStackTrace();
            }
        } else {
            // fileHandle <= 0，文件选择失败
            this.owner.host.dialog.open(Strings.get(643),
                Strings.get(0), null, 3,
                BrowserPage.ALERT_CANCEL, errorHandler, true);
        }
    }
}
