/*
 * Serializes a plugin record of eight fields through the Jce tagged streams. writeTo and readFrom
 * carry the fields, equals compares all eight, and getClassName returns a fixed type name.
 * Exceptions on either path are printed and swallowed, so callers get no signal when a record is
 * only partly written or read.
 */
package unnamed;

/**
 * Tagged record whose writeTo writes tags 0 to 7 and readFrom reads the same tags; both must
 * keep the same tag for each field.
 */
public final class PluginInfo extends JceStruct {
   private int pluginId;
   private String pluginName;
   private int versionCode;
   private int flags;
   private String url;
   private int size;
   private boolean enabled;
   private boolean visible;

   /**
    * enabled and visible start true here, while readFrom resets both to false before reading them.
    */
   public PluginInfo() {
      this.pluginId = 0;
      this.pluginName = "";
      this.versionCode = 0;
      this.flags = 0;
      this.url = "";
      this.size = 0;
      this.enabled = true;
      this.visible = true;
   }

   public final String getClassName() {
      return "MTT.PluginInfo";
   }

   /**
    * Returns false for null or any other type; the strings are compared by content and the other
    * fields by value.
    */
   public final boolean equals(Object other) {
      if (!(other instanceof PluginInfo)) {
         return false;
      }
      PluginInfo info = (PluginInfo)other;
      return this.pluginId == info.pluginId && this.pluginName.equals(info.pluginName) && this.versionCode == info.versionCode && this.flags == info.flags && this.url.equals(info.url) && this.size == info.size && this.enabled == info.enabled && this.visible == info.visible;
   }

   /**
    * Tags are written in ascending order from 0 to 7. If one write throws, the rest are skipped
    * and the stream is left partly written.
    */
   public final void writeTo(JceOutputStream out) {
      try {
         out.write(this.pluginId, 0);
         out.write(this.pluginName, 1);
         out.write(this.versionCode, 2);
         out.write(this.flags, 3);
         out.write(this.url, 4);
         out.write(this.size, 5);
         out.write(this.enabled, 6);
         out.write(this.visible, 7);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each field is reset and then read as required, with its reset value passed as the default. If
    * a read throws, earlier fields already hold the new data, the failing field keeps its reset
    * value and later fields keep their old values.
    */
   public final void readFrom(JceInputStream input) {
      try {
         this.pluginId = 0;
         this.pluginId = input.read(this.pluginId, 0, true);
         this.pluginName = "";
         this.pluginName = input.read(this.pluginName, 1, true);
         this.versionCode = 0;
         this.versionCode = input.read(this.versionCode, 2, true);
         this.flags = 0;
         this.flags = input.read(this.flags, 3, true);
         this.url = "";
         this.url = input.read(this.url, 4, true);
         this.size = 0;
         this.size = input.read(this.size, 5, true);
         this.enabled = false;
         this.enabled = input.read(this.enabled, 6, true);
         this.visible = false;
         this.visible = input.read(this.visible, 7, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
