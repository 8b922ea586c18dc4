/*
 * Holds static application switches and builds an identification string from device system
 * properties. The sign field is computed once, during static initialization, by passing two byte
 * arrays to DataManager.transform. The boolean switches are mutable statics read by other screens;
 * for example, useTextBox decides how the login screen edits its fields. supportsAmrCapture and
 * buildUserAgent read system properties on every call and keep no state of their own.
 */
package com.tencent.kqq2006;

import unnamed.DataManager;

public abstract class AppInfo {

    private static byte[] reservedBytes = { (byte) 0xdb, (byte) 0x96, (byte) 0xad,
            (byte) 0xbd, (byte) 0xd1, 0x34, 0x08, 0x68 };
    private static byte[] keyBytes = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
            'D', 'E', 'R' };
    private static byte[] signData = { (byte) 0xec, (byte) 0xc4, 0x2d, (byte) 0x8c,
            (byte) 0xfc, (byte) 0xef, 0x06, (byte) 0xeb, 'C', (byte) 0xdf,
            0x0d, (byte) 0x92, 'z', (byte) 0x97, (byte) 0x82, (byte) 0xb6,
            (byte) 0xf7, (byte) 0xff, 0x00, '_', 0x18, (byte) 0xff, '=',
            (byte) 0xd7, 't', 0x05, 0x18, ':', (byte) 0xe2, '\"', (byte) 0xc5,
            (byte) 0xe7 };
    /**
     * Runs during static initialization, so DataManager is loaded and called the first time
     * AppInfo is touched.
     */
    public static String sign = DataManager.transform(signData, keyBytes);
    public static boolean optionalFlag = false;
    public static boolean useTextBox = true;
    public static boolean strictFlag = false;

    public static final int getFlags() {
        return 0;
    }

    public static final boolean supportsAmrCapture() {
        // Both properties must pass. Capture must be reported as "true" in any case, and the
        // encodings list must contain "amr" in any case. A missing or blank list gives false.
        String sproperty = System.getProperty("supports.audio.capture");
        if ((sproperty == null) || !sproperty.toLowerCase().equals("true")) {
            return false;
        }
        String aproperty = System.getProperty("audio.encodings");
        return ((aproperty == null) || aproperty.trim().equals("") || (aproperty.toLowerCase().indexOf("amr") == -1)) ? false
                : true;
    }

    /**
     * @return 是否被停用
     */
    public static final boolean isDisabled() {
        return false;
    }

    /**
     * @return 手机平台
     */
    public static final String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /**
     * 构造User-Agent串
     */
    public static final String buildUserAgent(final int width,
            final int height, final int majVer) {
        String p = System.getProperty("microedition.platform");
        if (p != null) {
            p = p.trim();
            if (p != null) {
                final char[] pca = p.toCharArray();
                int n = 0;
                final StringBuffer sb = new StringBuffer();
                for (n = 0; n < pca.length; n++) {
                    // Drops spaces, control characters and / _ & | -, so the platform part cannot
                    // add extra '&' separators. For example, "Abc X-100/1.0" becomes "AbcX1001.0".
                    if ((pca[n] > ' ') && (pca[n] != '/') && (pca[n] != '_')
                            && (pca[n] != '&') && (pca[n] != '|')
                            && (pca[n] != '-')) {
                        sb.append(pca[n]);
                    }
                }
                // If every character was stripped, p keeps its trimmed value rather than becoming
                // empty.
                if (sb.length() > 0) {
                    p = sb.toString();
                }
            }
        }
        // An empty value, or a generic profile name such as "j2me" or "midp..." in any case, is
        // replaced by "NA". The result is then capped at 20 characters.
        if ((p == null) || (p.length() == 0) || p.toLowerCase().equals("j2me")
                || p.toLowerCase().startsWith("midp")) {
            p = "NA";
        }
        if (p.length() > 20) {
            p = p.substring(0, 20);
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("KQQ2010_B1/100045&KMTT_1/010037&JV2&");
        // Screen sizes are given in 16-pixel units, and the three numbers are joined with no
        // separator. For example, 240x320 with majVer 2 gives "15", "20" and "2", so "15202".
        sb.append(width / 16).append(height / 16).append(majVer);
        sb.append('&');
        sb.append(p);
        sb.append("&V2");
        return sb.toString();
    }
}
