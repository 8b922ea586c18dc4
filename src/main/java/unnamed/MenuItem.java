/*
 * Builds top-level (type 0) and child (type 1) menu items through static factories. Top-level
 * items get an empty children vector, while child items get a parent reference instead. Neither
 * factory stores the image argument, and a null title becomes an empty string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 菜单项类：封装菜单项数据，支持主菜单项和子菜单项
public final class MenuItem {
    // 菜单项标题文本
    public String title;
    public Object data;
    // 菜单项类型（0=主菜单, 1=子菜单）
    public int type;
    // 子菜单项列表（仅主菜单项使用）
    public Vector children;
    // 父菜单项引用（仅子菜单项使用）
    public MenuItem parent;
    // 选中状态标记
    public boolean selected = false;

    // 创建主菜单项
    public static MenuItem create(String title, Image image, Object data) {
        MenuItem item = new MenuItem();
        item.title = title != null ? title : "";
        item.data = data;
        item.type = 0;
        // Only top-level items get a vector; children stays null on child items, so check type
        // before using it.
        item.children = new Vector();
        return item;
    }

    // 创建子菜单项（同 createChild）
    public static MenuItem create(String title, Image image, Object data, MenuItem parent) {
        return createChild(title, image, data, parent);
    }

    // 创建子菜单项
    public static MenuItem createChild(String title, Image image, Object data, MenuItem parent) {
        MenuItem item = new MenuItem();
        item.title = title != null ? title : "";
        item.data = data;
        item.type = 1;
        // The child is only linked upward; it is not added to the parent's children vector here.
        item.parent = parent;
        return item;
    }
}
