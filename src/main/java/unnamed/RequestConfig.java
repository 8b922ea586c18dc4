/*
 * Holds request data plus values taken from a response. The constructor sets defaults (GET, length
 * and timeout -1) before copying its arguments. applyResponse copies status, length, headers,
 * retry count, timeout, URLs and charset from a PageState, and parseParams builds an index-keyed
 * table of item values from a packet header. tileImage is a separate static scaling helper.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HTTP请求对象的一些附加信息，解析自resp的一些header
 */
public class RequestConfig {
    public String url;
    public String originalUrl;
    public String contentType;
    public byte[] body;
    public String method;
    public int statusCode;
    public int contentLength;
    public Hashtable headers;
    public Hashtable params;
    public byte retryCount;
    public boolean keepAlive;
    public int timeout;
    public SecurityResponse session;
    public String charset;

    /**
     * The defaults are overwritten right after by the arguments, so a null argument leaves its
     * field null rather than at the default.
     */
    public RequestConfig(String url, byte[] body, String contentType, String method) {
        this.url = "";
        this.originalUrl = "";
        this.contentType = "";
        this.method = "GET";
        this.contentLength = -1;
        this.headers = null;
        this.params = null;
        this.keepAlive = false;
        this.timeout = -1;
        this.url = url;
        this.originalUrl = url;
        this.body = body;
        this.contentType = contentType;
        this.method = method;
    }

    public final void applyResponse(PageState state) {
        this.statusCode = state.statusCode;
        this.contentLength = state.contentLength;
        this.headers = state.headers;
        this.retryCount = state.retryCount;
        this.timeout = state.timeout;
        this.url = state.url;
        this.originalUrl = state.originalUrl;
        this.charset = state.charset;
    }

    /**
     * Keys are header positions: records of kind 3 or 4 map to their hidden flag, kinds 0, 1, 2
     * and 12 to soundName or an empty string, and ConfigState items to their mode. Other items are
     * skipped, and an empty table becomes null.
     */
    public final void parseParams(PacketRequest req) {
        if (req.header != null) {
            this.params = new Hashtable(1);
            int count = req.header.size();
            for (int i = 0; i < count; i++) {
                BaseItem2 item = (BaseItem2)req.header.get(i);
                if (item instanceof ItemRecord) {
                    ItemRecord record = (ItemRecord)item;
                    if (record.kind == 3 || record.kind == 4) {
                        this.params.put(new Integer(i), new Boolean(record.hidden));
                    }
                    if (record.kind == 2 || record.kind == 1 || record.kind == 0 || record.kind == 12) {
                        this.params.put(new Integer(i), record.soundName == null ? "" : record.soundName);
                    }
                } else if (item instanceof ConfigState) {
                    this.params.put(new Integer(i), new Integer(((ConfigState)item).mode));
                }
            }
            if (this.params.size() <= 0) {
                this.params = null;
            }
        }
    }

    public RequestConfig() {
    }

    /**
     * Resamples an image to 40x40 by nearest neighbour: first to 40 full-height columns through a
     * one-pixel clip, then to 40 rows. E.g. for width 80, output column x shows source column 2x.
     */
    public static Image tileImage(Image img, int cellW, int cellH) {
        int w = img.getWidth();
        int h = img.getHeight();
        Image rotated = Image.createImage(40, h);
        Graphics g = rotated.getGraphics();
        for (int x = 0; x < 40; x++) {
            g.setClip(x, 0, 1, h);
            g.drawImage(img, x - x * w / 40, 0, Graphics.TOP | Graphics.LEFT);
        }
        Image result = Image.createImage(40, 40);
        Graphics gr = result.getGraphics();
        for (int y = 0; y < 40; y++) {
            gr.setClip(0, y, 40, 1);
            gr.drawImage(rotated, 0, y - y * h / 40, Graphics.TOP | Graphics.LEFT);
        }
        return result;
    }
}
