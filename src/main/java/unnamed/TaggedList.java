/*
 * Mutable record of a kind, code, label, value and an item vector; addItem creates the vector on
 * first use when the constructor received null.
 */
package unnamed;

import java.util.Vector;

public final class TaggedList
{
  public byte kind = 1;
  public int code;
  public Vector items;
  public String title;
  public String label;
  public String value;
  
  public TaggedList(byte kind, int code, String label, String value, Vector items)
  {
    this.kind = kind;
    this.code = code;
    this.label = label;
    this.value = value;
    new StringBuffer().append(Device.nextRequestId()).append("").toString();
    this.items = items;
  }
  
  public final void addItem(Object obj)
  {
    if (this.items == null) {
      // Starts with room for one element and grows by one.
      this.items = new Vector(1, 1);
    }
    this.items.addElement(obj);
  }
}
