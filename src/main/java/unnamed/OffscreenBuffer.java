/*
 * Off-screen image that a page is drawn into before it reaches the screen. resize rebuilds the
 * image only when its size changes, and always resets the clip to the whole buffer. applyClip
 * narrows the graphics to clipRect and optionally paints a fill, and intersects tests drawing
 * against that same rectangle. If the image cannot be created even after one retry, the buffer is
 * left without an image and off-screen drawing is switched off globally.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 离屏缓冲（双缓冲绘制）
public final class OffscreenBuffer {
    public Image image;
    public Graphics graphics;
   
	/**
	 * A value of -1 means no fill is painted in applyClip.
	 */
	public int fillColor = -1;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    
    /**
     * Set to 0 by resetClip; no method here reads it.
     */
    public int dirty;
    public Rect clipRect;

    /**
     * 调整离屏缓冲区大小并重新创建图像
     * 
     * @param xPosition 未使用
     * @param yPosition 未使用
     * @param w 缓冲区宽度
     * @param h 缓冲区高度
     */
    public final void resize(int xPosition, int yPosition, int w, int h) {
        // The position arguments are ignored and the buffer always starts at offset 0,0.
        offsetX = 0;
        offsetY = 0;
        
        // 尺寸变化时重新创建图像
        if (w != width || h != height) {
            width = w;
            height = h;

            // 释放旧图像（如果存在）
            if (image != null) {
                // The old image is dropped and collected before the new one is allocated, so both
                // are not held in memory at once.
                graphics = null;
                image = null;
                System.gc();
            }

            // 尝试创建新图像
            try {
                image = Image.createImage(w, h);
                graphics = image.getGraphics();
            } catch (Throwable t) {
                graphics = null;
                image = null;
                // After the first failure, flag 3 is set in the shared config and creation is
                // tried exactly once more.
                ConfigNode settings = ConfigNode.getInstance();
                settings.setFlag(3, true);
                
                // 再次尝试创建图像
                try {
                    image = Image.createImage(w, h);
                    graphics = image.getGraphics();
                } catch (Throwable t2) {
                    // 图像创建失败，禁用离屏渲染
                    graphics = null;
                    image = null;
                    // Both creation attempts failed, so image and graphics stay null and the
                    // off-screen and store switches are turned off.
                    Config.offscreenEnabled = false;
                    AppContext.setStoreEnabled(false);
                }
            }
        }

        // 重置裁剪区域
        resetClip();
    }

    /**
     * 重置裁剪区域
     */
    public final void resetClip() {
        dirty = 0;
        clipRect = new Rect(offsetX, offsetY, width, height);
    }

    /**
     * 应用裁剪区域和背景色
     */
    public final void applyClip() {
        // 检查是否需要应用裁剪区域
        if (clipRect == null) {
            return;
        }

        // 设置图形裁剪区域
		graphics.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        // 如果设置了背景色，填充裁剪区域
        if (fillColor != -1) {
			// Graphics.clipRect intersects with any clip already set, so the fill covers only that
			// overlap.
			graphics.setColor(fillColor);
			graphics.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        }
    }

    /**
     * 检查矩形区域是否与裁剪区域相交
     * 
     * @param x 矩形X坐标
     * @param y 矩形Y坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     * @return 如果相交返回true，否则返回false
     */
    public final boolean intersects(int x, int y, int w, int h) {
        boolean result = false;
        
        // 检查是否设置了裁剪区域
        if (clipRect != null) {
            // Without a clip rectangle the method returns false for every rectangle.
            result = CryptoUtil.rectsOverlap(x, y, w, h, clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        }
        
        return result;
    }
}
