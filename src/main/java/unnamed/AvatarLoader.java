/*
 * Camera callback that turns a captured photo into a 40x40 PNG and starts the browser's image
 * upload with it. Fire and confirm both take the capture, close the camera, then scale, encode and
 * upload; dismiss retakes when a shot exists and otherwise just closes the camera.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 头像拍照回调：处理拍照确认/重拍操作
final class AvatarLoader implements ActivateListener {
    // 所属浏览器主类
    private final WapBrowser owner;

    // 构造函数，传入所属浏览器主类
    AvatarLoader(WapBrowser owner) {
        this.owner = owner;
    }

    // 显示回调：与确认处理相同
    public final void onFire(Object data) {
        onLeftSoftKey(data);
    }

    // 处理拍照后的头像上传：加载相机图片 → 调整大小 → 转换 PNG → 上传
    public final void onLeftSoftKey(Object data) {
        // 获取相机拍摄的原始图片数据
        byte[] capturedBytes = CameraCapture.getImageData();
        // A null capture means there is nothing to upload, so the camera is closed and no upload
        // starts.
        if (capturedBytes == null) {
            // 无拍摄结果，关闭相机屏幕
            CameraCapture.close();
            return;
        }

        // 有拍摄结果，关闭相机屏幕
        CameraCapture.close();
        // 解析原始图片
        Image capturedImage = Image.createImage(capturedBytes, 0, capturedBytes.length);
        // 将图片调整为 40x40
        Image resizedImage = ImageUtil.scaleImage(capturedImage, 40, 40);
        System.gc();

        // 将图片编码为 PNG 格式
        byte[] pngData = PngEncoder.toPng(resizedImage);
        // 上传头像
        WapBrowser.startImageUpload(this.owner, pngData, 1, 4);
        System.gc();
    }

    // 关闭回调：已拍摄则重拍，否则关闭屏幕
    public final void onRightSoftKey(Object data) {
        // When a shot was taken, dismiss keeps the camera open for another attempt instead of
        // leaving it.
        if (CameraCapture.isCaptured()) {
            // 有已拍摄的照片，允许重拍
            CameraCapture.retake();
            return;
        }
        // 无拍摄结果，直接关闭相机屏幕
        CameraCapture.close();
    }
}
