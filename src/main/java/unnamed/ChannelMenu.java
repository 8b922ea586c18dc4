/*
 * Keeps one channel's list of menu entries (ErrorReport objects), fills it with fixed defaults by
 * mode, fetches each entry's icon over HTTP and persists the list together with its icon bytes.
 * populateItems builds the defaults and marks the list dirty. readState loads saved entries,
 * checks their icons and calls requestImage for any icon that fails. storeImageData takes a
 * downloaded body, attaches it to the matching entry and saves the config. writeState uses the
 * same field order as readState, and getImage, getName, getLink and getItemId read entries by
 * index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ChannelMenu extends ConfigItem implements DataListener {
   public ChannelMenu(short channelID, byte mode) {
      super(channelID, mode);
   }

   /**
    * Entries built here use level 3, so getImage decodes them from payload. Their title is the URL
    * that readState passes to requestImage and that storeImageData matches downloads against.
    */
   public final ErrorReport createItem(long timeout, String name, String title, byte[] payload, String description) {
      ErrorReport item = new ErrorReport(this);
      item.timeout = timeout;
      item.name = name;
      item.title = title;
      // The payload argument is ignored; items start without image data.
      item.payload = null;
      item.description = description;
      item.level = 3;
      return item;
   }

   /**
    * Sets lastUpdate and lastSeen to -1 and sets dirty, so writeState saves nothing until
    * readState loads stored data. Mode 5 gets twelve entries with ids -1 to -12, mode 6 gets one
    * entry with id -1, and any other mode leaves the list empty.
    */
   public void populateItems() {
      this.dirty = true;
      this.lastUpdate = -1L;
      this.lastSeen = -1L;
      this.items.removeAllElements();
      switch(this.mode) {
      case 5:
         this.items.addElement(this.createItem(-1L, "门户网", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=0&RESPCONTENTS="));
         this.items.addElement(this.createItem(-2L, "游戏", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?bid=4%26g_q=1%26cid=mq08&RESPCONTENTS="));
         this.items.addElement(this.createItem(-3L, "社区", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=61&RESPCONTENTS="));
         this.items.addElement(this.createItem(-4L, "导航页", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=7&RESPCONTENTS="));
         this.items.addElement(this.createItem(-5L, "QQ", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=1&RESPCONTENTS="));
         this.items.addElement(this.createItem(-6L, "音乐", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?bid=56&g_f=393&RESPCONTENTS="));
         this.items.addElement(this.createItem(-7L, "资讯", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=6&RESPCONTENTS="));
         this.items.addElement(this.createItem(-8L, "空间", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=5&RESPCONTENTS="));
         this.items.addElement(this.createItem(-9L, "超级QQ", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?from%3DQQ_tx_UA_2008b1_0%26bid%3D113%26g_q%3D1&RESPCONTENTS="));
         this.items.addElement(this.createItem(-10L, "邮件", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=41&RESPCONTENTS="));
         this.items.addElement(this.createItem(-11L, "股票", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=49&RESPCONTENTS="));
         this.items.addElement(this.createItem(-12L, "书城", "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=13&RESPCONTENTS="));
         break;
      case 6:
         this.items.addElement(this.createItem(-1L, Strings.get(430), "", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?from=QQ_tx_UA_2008b1_0&bid=0"));
      }

   }

   /**
    * Kind 1 makes a resource path absolute, so "img/a.png" becomes "/img/a.png". Any kind other
    * than 1 or 3 returns the path unchanged.
    */
   public final String buildImagePath(String path, byte kind) {
      switch(kind) {
      case 1:
         if(!path.startsWith("/")) {
            path = "/" + path;
         }
         break;
      case 3:
         // Remote icon URLs get the configured suffixes and a .png extension.
         if(!path.startsWith("http://") || path.endsWith(".png")) {
            break;
         }

         if(this.mode == 5) {
            path = path + "_" + AppConfig.portalSuffix + "_" + AppConfig.imageSuffix + ".png";
         } else {
            path = path + "_" + AppConfig.imageSuffix + ".png";
         }
      }

      return path;
   }

   /**
    * Only absolute http URLs ending in .png are queued, so null, empty or resource-path titles are
    * skipped. This menu is passed as the request's listener.
    */
   public final void requestImage(String url) {
      if(url != null && url.startsWith("http://") && url.endsWith(".png")) {
         AppConfig.requestQueue.enqueue(new HttpRequest(url, (Object) null, this, true));
      }

   }

   /**
    * Attaches a downloaded body to the first entry whose title is a prefix of the request URL, so
    * an entry with an empty title matches any URL. The config is saved whenever the body is
    * non-empty, even if no entry matched.
    */
   public final void storeImageData(HttpRequest request, HttpRequest response) {
      if(request != null && response != null) {
         String url = request.url;
         byte[] body = response.getBody();
         if(body != null && body.length > 0 && url != null && url.length() > 0) {
            int found = -1;
            ErrorReport item = null;

            for(int index = 0; index < this.items.size(); ++index) {
               item = (ErrorReport)this.items.elementAt(index);
               if(url.startsWith(item.title)) {
                  found = index;
                  break;
               }
            }

            // When nothing matched, item still points to the last entry scanned, so the index
            // check, not item, decides whether anything is stored.
            if(found >= 0) {
               item.payload = body;
            }

            UpgradeForm.saveConfig(this);
         }
      }
   }

   public final void onRequestCancelled(HttpRequest request, HttpRequest response) {
   }

   /**
    * Accepts a response only in state 3, with a Content-Type that contains "image" in any letter
    * case and a length that is unknown (0 or less) or at most 12288 bytes. So 12288 passes and
    * 12289 is rejected.
    */
   public final boolean isImageResponse(HttpRequest request, HttpRequest response, int state) {
      if(state == 3) {
         String contentType = response.getHeader("Content-Type");
         if(contentType != null && contentType.toLowerCase().indexOf("image") != -1) {
            return response.contentLength <= 0L || response.contentLength <= 12288L;
         }
      }

      return false;
   }

   /**
    * Writes nothing while the list is dirty or getCount() is 0 or less, so the defaults from
    * populateItems are never persisted. Each entry is written as a long timeout, three UTF
    * strings, then an int length followed by that many bytes, with 0 for no image. readState must
    * read fields in exactly this order.
    */
   public void writeState(DataOutputStream stream) throws IOException {
      if(!this.dirty && this.getCount() > 0) {
         stream.writeShort(this.id);
         stream.writeLong(this.serial);
         stream.writeLong(this.lastUpdate);
         stream.writeLong(this.lastSeen);
         stream.writeByte(this.mode);
         stream.writeInt(this.items.size());

         for(int index = 0; index < this.items.size(); ++index) {
            ErrorReport item = (ErrorReport)this.items.elementAt(index);
            stream.writeLong(item.timeout);
            stream.writeUTF(item.name);
            stream.writeUTF(item.title);
            stream.writeUTF(item.description);
            if(item.payload != null && item.payload.length > 0) {
               stream.writeInt(item.payload.length);
               stream.write(item.payload);
            } else {
               stream.writeInt(0);
            }
         }
      }

   }

   /**
    * Reads the layout writeState produces and clears dirty so the loaded list can be written back.
    * Any read failure, such as a truncated stream, is rethrown unchecked, and the list keeps the
    * entries already added.
    */
   public void readState(DataInputStream stream) {
      try {
         this.dirty = false;
         this.items.removeAllElements();
         this.id = stream.readShort();
         this.serial = stream.readLong();
         this.lastUpdate = stream.readLong();
         this.lastSeen = stream.readLong();
         this.mode = stream.readByte();
         int count = stream.readInt();

         for(int index = 0; index < count; ++index) {
            ErrorReport item = new ErrorReport(this);
            item.timeout = stream.readLong();
            item.name = stream.readUTF();
            item.title = stream.readUTF();
            item.description = stream.readUTF();
            int length = stream.readInt();
            boolean validImage = false;
            if(length > 0) {
               item.payload = new byte[length];
               stream.read(item.payload);

               try {
                  // This only checks that the bytes form a valid image. The result is discarded,
                  // and getImage decodes the bytes again when needed.
                  Image.createImage(item.payload, 0, length);
                  validImage = true;
               } catch (Exception e) {
                  ;
               }
            }

            // Missing or broken image data is fetched again.
            if(!validImage) {
               this.requestImage(item.title);
            }
            this.items.addElement(item);
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }

   }

   /**
    * Level 1 loads the title as a resource path and level 3 decodes payload. Other levels, failed
    * decodes and out-of-range indexes give null.
    */
   public final Image getImage(int index) {
      if(index >= 0 && index < this.items.size()) {
         byte[] data = null;
         ErrorReport item = (ErrorReport)this.items.elementAt(index);
         Image image = null;
         switch(item.level) {
         case 1:
            try {
               image = Image.createImage(item.title);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 3:
            data = ((ErrorReport)this.items.elementAt(index)).payload;
            if(data != null && data.length > 0) {
               try {
                  image = Image.createImage(data, 0, data.length);
               } catch (Throwable e) {
                  e.printStackTrace();
               }
            }
         }

         return image;
      } else {
         return null;
      }
   }

   /**
    * Out-of-range indexes give an empty string rather than null, as in getLink.
    */
   public final String getName(int index) {
      return index >= 0 && index < this.items.size()?((ErrorReport)this.items.elementAt(index)).name:"";
   }

   public final String getLink(int index) {
      return index >= 0 && index < this.items.size()?((ErrorReport)this.items.elementAt(index)).description:"";
   }

   /**
    * Modes 5 and 9 use timeout directly. Modes 6 to 8 keep its low 32 bits and put the channel id
    * in the high 32, so id 2 with timeout -1 gives 0x00000002FFFFFFFF. A negative id sign-extends
    * into all the high bits. Other modes and out-of-range indexes give 0.
    */
   public final long getItemId(int index) {
      if(index >= 0 && index < this.items.size()) {
         long itemId = 0L;
         ErrorReport item = (ErrorReport)this.items.elementAt(index);
         switch(this.mode) {
         case 5:
         case 9:
            itemId = item.timeout;
            break;
         case 6:
         case 7:
         case 8:
            itemId = item.timeout & 4294967295L | (long)this.id << 32;
         }

         return itemId;
      } else {
         return 0L;
      }
   }

   // Rethrows any throwable without declaring checked exceptions.
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The unchecked cast lets the compiler infer T as RuntimeException at the call site, so
      // checked exceptions pass through without a throws clause. The method never returns
      // normally.
      throw (T) thrown;
   }
}
