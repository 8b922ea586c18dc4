package unnamed;

import java.util.Vector;

public final class PluginResponse extends gc
{
  private int pluginId = 0;
  private int pluginVersion = 0;
  private Vector entries = new Vector();
  private int resultCode = 0;

  public final String a()
  {
    return "MTT.PluginRsp";
  }

  public final boolean equals(Object other) {
    PluginResponse response = (PluginResponse)other;
    return (Compare.isEqual(this.pluginId, response.pluginId)) && (Compare.isEqual(this.pluginVersion, response.pluginVersion)) && (this.entries.equals(response.entries)) && (Compare.isEqual(this.resultCode, response.resultCode));
  }

  public final void a(k output)
  {
    try {
      // Tags 0 to 3 must match the tags read below.
      output.a(this.pluginId, 0);
      output.a(this.pluginVersion, 1);
      output.a(this.entries, 2);
      output.a(this.resultCode, 3);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void a(DataReader input)
  {
    try {
      // Each field is reset to its default just before it is read.
      this.pluginId = 0;
      this.pluginId = input.readInt(this.pluginId, 0, true);
      this.pluginVersion = 0;
      this.pluginVersion = input.readInt(this.pluginVersion, 1, true);
      this.entries = new Vector();
      // The vector handed to readVector holds one PluginInfo; its result replaces the field.
      PluginInfo pluginInfo = new PluginInfo();
      this.entries.addElement(pluginInfo);
      this.entries = ((Vector)input.readVector(this.entries, 2, true));
      this.resultCode = 0;
      this.resultCode = input.readInt(this.resultCode, 3, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void b(Deserializer deserializer)
  {
  }

  public final void a(Deserializer deserializer)
  {
  }
}
