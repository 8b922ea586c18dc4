package unnamed;

/**
 * Tagged record whose display writes tags 0 to 7 and displaySimple reads the same tags; both must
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

   public final boolean equals(Object other) {
      PluginInfo info = (PluginInfo)other;
      return BuddyNameCache.areIntsEqual(this.pluginId, info.pluginId) && this.pluginName.equals(info.pluginName) && BuddyNameCache.areIntsEqual(this.versionCode, info.versionCode) && BuddyNameCache.areIntsEqual(this.flags, info.flags) && this.url.equals(info.url) && BuddyNameCache.areIntsEqual(this.size, info.size) && BuddyNameCache.areBooleansEqual(this.enabled, info.enabled) && BuddyNameCache.areBooleansEqual(this.visible, info.visible);
   }

   public final void readFrom(Deserializer deserializer) {
   }

   public final void writeTo(Deserializer deserializer) {
   }

   /**
    * Errors are printed and dropped, so callers cannot tell that a write stopped partway.
    */
   public final void display(JceOutputStream out) {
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
    * Each field is reset just before its read and the reset value is passed in as the default. If
    * a read throws, the fields after it keep their old values.
    */
   public final void displaySimple(DataReader input) {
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
         // Booleans default to false here although the constructor starts them at true.
         this.enabled = false;
         this.enabled = input.read(6, true);
         this.visible = false;
         this.visible = input.read(7, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
