/*
 * A panel that shows a fixed serial number and a wrapped note below it. The right soft key goes
 * back, and key '0' advances the parent's canvas state by one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SerialNumberScreen extends AbstractPanel
{
  String serialNumber = "111-111-111-111";
  private Font font = Fonts.normal;

  TextBlock serialField = null;

  private TextBlock noteField = null;

  public SerialNumberScreen(GameController context) {
    super(context);

    setHeader("查看序列号");
    setSoftKeys("", "返回");

    this.serialField = new TextBlock(this.serialNumber);

    this.noteField = new TextBlock("序列号可以用于日后重置手机令牌，请妥善保存。");
  }

  public final void layoutContent(int x, int y, int width, int height)
  {
  }

  public final void onLeftKey()
  {
  }

  public final void onRightKey() {
    super.parent.display.goBack();
  }

  /**
   * Each press of '0' adds one to the parent's canvas state. Other keys are ignored.
   */
  public final void onOtherKey(int key) {
    if (key == '0')
      super.parent.setCanvasState(super.parent.getCanvasState() + 1);
  }

  /**
   * Content is inset 14px on both sides. The caption sits 73px down, the serial one font height
   * plus 11px below it, and the note the same step lower. The note is rewrapped to the inset width
   * on every draw.
   */
  public final void drawContent(Graphics graphics, int x, int y, int width, int height)
  {
    x += 14;

    width -= 28;

    graphics.setColor(MainScreen.colors.label);
    graphics.setFont(font);

    graphics.drawString("此令牌的序列号为", x, y + 73, 20);

    int i = 73 + (this.font.getHeight() + 11);

    graphics.drawString(this.serialNumber, x, y + i, 20);

    i += (this.font.getHeight() + 11);

    this.noteField.wrap(width);

    this.noteField.textColor = MainScreen.colors.label;
    this.noteField.draw(graphics, x, y + i);
  }
}
