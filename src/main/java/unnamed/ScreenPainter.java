package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenPainter {
    private static int digitWidth;
    private static int wideCharWidth;
    private static Rect savedClip;

	static {
        PaletteHolder.smallFont.getHeight();
        ScreenPainter.digitWidth = PaletteHolder.smallFont.charWidth('1');
        ScreenPainter.wideCharWidth = PaletteHolder.smallFont.charWidth('\u56fd');
        ScreenPainter.savedClip = new Rect();
    }
    
    public static void drawLabeledBox(final boolean b, final int n, final int n2, final int n3, final int n4, final String s, final Graphics graphics) {
        final int color = graphics.getColor();
        drawGradientRect(n + 1, n2 + 1, n3 - 2, n4 - 2, PaletteHolder.colorTable[55], PaletteHolder.colorTable[56], 1, false, graphics);
        drawOutlineWithColor(n + 2, n2 + 2, n3 - 5, n4 - 5, PaletteHolder.colorTable[58], graphics);
        drawOutlineWithColor(n + 1, n2 + 1, n3 - 3, n4 - 3, PaletteHolder.colorTable[57], graphics);
        if (b) {
            drawInsetBorder(n, n2, n3, n4, graphics);
        }
        graphics.setColor(PaletteHolder.colorTable[1]);
        String s2 = s;
        final Font font = graphics.getFont();
        if (font.stringWidth(s2) > n3) {
            if (AppConfig.getFont((byte)1).stringWidth(s2) <= n3) {
                graphics.setFont(AppConfig.getFont((byte)1));
            }
            else if (AppConfig.getFont((byte)0).stringWidth(s2) <= n3) {
                graphics.setFont(AppConfig.getFont((byte)0));
            }
            else {
                s2 = Device.fitText(s2, n3, font, AppConfig.getEllipsisMode());
            }
        }
        graphics.drawString(s2, n + n3 / 2, n2 + (n4 - graphics.getFont().getHeight()) / 2, 17);
        graphics.setFont(font);
        graphics.setColor(color);
    }
    
    private static void drawOutlineWithColor(final int n, final int n2, final int n3, final int n4, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(n, n2 - 1, n + n3, n2 - 1);
        graphics.drawLine(n, n2 + n4 + 1, n + n3, n2 + n4 + 1);
        graphics.drawLine(n - 1, n2, n - 1, n2 + n4);
        graphics.drawLine(n + n3 + 1, n2, n + n3 + 1, n2 + n4);
        graphics.drawLine(n, n2, n, n2);
        graphics.drawLine(n + n3, n2, n + n3, n2);
        graphics.drawLine(n, n2 + n4, n, n2 + n4);
        graphics.drawLine(n + n3, n2 + n4, n + n3, n2 + n4);
    }
    
    public static void drawScrollThumb(final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics) {
        if (n2 <= n5) {
            return;
        }
        int n6;
        if ((n6 = n5 * n5 / n2) < 14) {
            n6 = 14;
        }
        int i = n4 + (n5 - n6) * n / (n2 - n5 + 1);
        if (i + n6 > n4 + n5) {
            i = n4 + n5 - n6;
        }
        graphics.setColor(PaletteHolder.colorTable[14]);
        graphics.fillRoundRect(n3 - 4, i, 4, n6, 4, 4);
    }
    
    public static void drawInsetBorder(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        graphics.setColor(PaletteHolder.colorTable[15]);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2);
        drawRectOutline(n + 1, n2 + 1, n3 - 2, n4 - 2, graphics);
        graphics.drawLine(n + 2, n2 + 2, n + 2, n2 + 2);
        graphics.drawLine(n + n3 - 3, n2 + 2, n + n3 - 3, n2 + 2);
        graphics.drawLine(n + 2, n2 + n4 - 3, n + 2, n2 + n4 - 3);
        graphics.drawLine(n + n3 - 3, n2 + n4 - 3, n + n3 - 3, n2 + n4 - 3);
    }
    
    public static void drawRectOutline(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        graphics.drawLine(n, n2, n, n2 + n4 - 1);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + n3 - 1, n2, n + n3 - 1, n2 + n4 - 1);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
    }
    
    public static void drawTextField(final String s, final String s2, final Font font, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final boolean b2, final boolean b3, final boolean b4, final Graphics graphics) {
        final int lineHeight = font.getHeight();
        final int color = PaletteHolder.colorTable[11];
        final int color2 = PaletteHolder.colorTable[12];
        final int color3 = PaletteHolder.colorTable[27];
        final int color4 = PaletteHolder.colorTable[28];
        int color5 = PaletteHolder.colorTable[13];
        fillFramedRect(n, n2, n3, n4, color2, color, graphics);
        drawGradientRect(n + 1, n2 + 1, n3 - 2, 4, color3, color4, 1, false, graphics);
        if (b) {
            drawInsetBorder(n, n2, n3, n4, graphics);
        }
        final int n6 = n + 3;
        String text;
        if (s == null || s.length() <= 0) {
            if (!b && s2 != null) {
                text = s2;
                color5 = PaletteHolder.colorTable[10];
            }
            else {
                text = "";
            }
        }
        else {
            text = s;
        }
        final int n7 = n3 - 6;
        int len;
        if (!b4) {
            text = Device.fitText(text, n7, font, (byte)ScreenPainter.wideCharWidth);
            len = text.length();
        }
        else {
            len = n5;
            if (text.length() > n7 / ScreenPainter.digitWidth - 1) {
                int stringWidth = font.stringWidth(text.substring(0, n5));
                int n8 = 0;
                String text2 = "";
                if (stringWidth > n7) {
                    // drop leading characters until the text before the cursor fits
                    while (stringWidth > n7) {
                        text2 = text.substring(++n8, n5);
                        stringWidth = font.stringWidth(text2);
                    }
                    text = text2;
                    len = n5 - n8;
                }
            }
        }
        final int stringWidth2 = font.stringWidth(text.substring(0, len));
        ScreenPainter.savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(color5);
        if (b2 && b4 && b) {
            if (b3) {
                graphics.drawLine(n6 + stringWidth2, n2 + 2, n6 + stringWidth2, n2 + n4 - 3);
            }
            else if (stringWidth2 <= n7) {
                graphics.drawLine(n6 + stringWidth2, n2 + 2, n6 + stringWidth2, n2 + n4 - 3);
            }
            else {
                graphics.drawLine(n + n3 - 3, n2 + 2, n + n3 - 3, n2 + n4 - 3);
            }
        }
        graphics.clipRect(n6, n2, n7, n4);
        if (b3) {
            PaletteHolder.drawText(text, n6, n2 + (n4 - lineHeight) / 2, 20, graphics);
        }
        else if (stringWidth2 <= n7) {
            PaletteHolder.drawText(text, n6, n2 + (n4 - lineHeight) / 2, 20, graphics);
        }
        else {
            PaletteHolder.drawText(text, n + n3 - 3, n2 + (n4 - lineHeight) / 2, 24, graphics);
        }
        Device.restoreClip(ScreenPainter.savedClip, graphics);
    }
    
    public static void fillFramedRect(final int n, final int n2, final int n3, final int n4, final int n5, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        graphics.setColor(n5);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2);
    }
    
    public static void drawBevelBox(final int n, final int n2, final int n3, final int n4, final int n5, final int color, final int n6, final int color2, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        graphics.setColor(n5);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2);
        graphics.setColor(color2);
        graphics.drawLine(n, n2 + n4 - 1, n, n2 + n4 - 1);
        graphics.drawLine(n + n3 - 1, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1);
        graphics.drawLine(n + 1, n2 + n4, n + n3 - 2, n2 + n4);
        graphics.setColor(n6);
        graphics.drawLine(n + 1, n2 + 1, n + n3 - 2, n2 + 1);
    }
    
    public static void drawGradientRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final Graphics graphics) {
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
        ScreenPainter.savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.clipRect(n, n2, n3, n4);
        // blend each ARGB channel from n5 at the top row towards n6 at the bottom
        for (int i = 0; i < n4; ++i) {
            final int n8 = n4;
            final int n9 = i;
            final int n10 = n6;
            final int n11 = n5;
            graphics.setColor(((n10 >>> 24) * n9 + (n11 >>> 24) * (n8 - n9)) / n8 << 24 & 0xFF000000
                    | ((n10 >> 16 & 0xFF) * n9 + (n11 >>> 16 & 0xFF) * (n8 - n9)) / n8 << 16 & 0xFF0000
                    | ((n10 >> 8 & 0xFF) * n9 + (n11 >>> 8 & 0xFF) * (n8 - n9)) / n8 << 8 & 0xFF00
                    | ((n10 & 0xFF) * n9 + (n11 & 0xFF) * (n8 - n9)) / n8 & 0xFF);
            graphics.fillRect(n, n2 + i, n3, 1);
        }
        Device.restoreClip(ScreenPainter.savedClip, graphics);
    }
    
    public static void drawClippedImage(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics) {
        if (image == null) {
            return;
        }
        final Rect saveClip = Device.saveClip(graphics);
        final int n7 = n - n3;
        final int n8 = n2;
        graphics.clipRect(n, n2, n5, n6);
        drawImageRgb(image, graphics, n7, n8, null);
        graphics.setClip(saveClip.x, saveClip.y, saveClip.width, saveClip.height);
    }
    
    public static void drawImageRgb(final Image image, final Graphics graphics, final int n, final int n2, final Rect rect) {
        if (AppConfig.colorDepth == 10) {
            graphics.drawImage(image, n, n2, 20);
            return;
        }
        // converted and drawn in horizontal strips of at most 2560 pixels
        final int n3 = 2560 / image.getWidth();
        final int n4 = image.getHeight() / n3;
        final int[] array = new int[image.getWidth() * n3];
        for (int i = 0; i < n4; ++i) {
            drawImageStrip(image, graphics, n, n2, i * n3, n3, array, rect);
        }
        final int n5;
        if ((n5 = image.getHeight() % n3) > 0) {
            drawImageStrip(image, graphics, n, n2, image.getHeight() - n5, n5, array, rect);
        }
    }
    
    private static void drawImageStrip(final Image image, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int[] array, final Rect rect) {
        final int width = image.getWidth();
        if (rect != null) {
            if (!Device.intersects(n, n2 + n3, width, n4, rect.x, rect.y, rect.width, rect.height)) {
                return;
            }
        }
        image.getRGB(array, 0, width, 0, n3, width, n4);
        final int[] converted = Device.convertPixels(array, AppConfig.colorDepth);
        final int translateY = graphics.getTranslateY();
        final int translateX = graphics.getTranslateX();
        graphics.translate(-translateX, -translateY);
        try {
            graphics.drawRGB(converted, 0, width, n, translateY + n2 + n3, width, n4, false);
        }
        catch (Exception ex) {}
        graphics.translate(translateX, translateY);
    }
    
    public static void drawSelectBox(final String s, final boolean b, final int n, final int n2, final int n3, final int n4, final byte b2, final Graphics graphics) {
        final int color = graphics.getColor();
        final int color2 = PaletteHolder.colorTable[11];
        graphics.setColor(color2);
        graphics.fillRect(n, n2, n3 - 1, n4);
        fillFramedRect(n, n2, n3 - 1, n4, PaletteHolder.colorTable[12], color2, graphics);
        if (b) {
            drawInsetBorder(n, n2, n3, n4, graphics);
        }
        graphics.setColor(PaletteHolder.colorTable[1]);
        graphics.fillTriangle(n + n3 - 15, n2 + 7, n + n3 - 5, n2 + 7, n + n3 - 10, n2 + 12);
        final byte lineHeight = AppConfig.getLineHeight(b2);
        final int n5 = -AppConfig.getBaselineOffset(b2);
        final String fitText = Device.fitText(s, n3 - 15, AppConfig.getFont(b2), lineHeight);
        graphics.setColor(PaletteHolder.colorTable[1]);
        graphics.drawString(fitText, n + 2, n2 + (n4 - lineHeight) / 2 + n5, 20);
        graphics.setColor(color);
    }
    
    public static Image createIcon(final String s, final int n, final int n2, final int n3, final int n4) {
        Image image = null;
        final Image loadImage;
        if ((loadImage = Device.loadImage(s)) != null) {
            image = Image.createImage(loadImage, n << 4, 0, 16, 16, 0);
        }
        return image;
    }
}
