package unnamed;

import java.util.Vector;

public final class PluginResponse extends JceStruct
{
  private int pluginId = 0;
  private int pluginVersion = 0;
  private Vector entries = new Vector();
  private int resultCode = 0;

  public final String getClassName()
  {
    return "MTT.PluginRsp";
  }

  public final boolean equals(Object other) {
    PluginResponse response = (PluginResponse)other;
    return this.pluginId == response.pluginId && this.pluginVersion == response.pluginVersion && this.entries.equals(response.entries) && this.resultCode == response.resultCode;
  }

  public final void writeTo(JceOutputStream output)
  {
    try {
      // Tags 0 to 3 must match the tags read below.
      output.write(this.pluginId, 0);
      output.write(this.pluginVersion, 1);
      output.write(this.entries, 2);
      output.write(this.resultCode, 3);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void readFrom(JceInputStream input)
  {
    try {
      // Each field is reset to its default just before it is read.
      this.pluginId = 0;
      this.pluginId = input.read(this.pluginId, 0, true);
      this.pluginVersion = 0;
      this.pluginVersion = input.read(this.pluginVersion, 1, true);
      this.entries = new Vector();
      // The vector handed to read holds one PluginInfo; its result replaces the field.
      PluginInfo pluginInfo = new PluginInfo();
      this.entries.addElement(pluginInfo);
      this.entries = ((Vector)input.read(this.entries, 2, true));
      this.resultCode = 0;
      this.resultCode = input.read(this.resultCode, 3, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
