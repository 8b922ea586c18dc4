/*
 * Holds application-wide settings as public static fields that any code can read or overwrite. All
 * of them get their defaults in one static initializer when the class is first loaded, and the
 * empty constructor adds nothing.
 */
package unnamed;

public final class AppConfig2 {
   public static boolean enableCache;
   public static boolean enableStats;
   public static byte maxRetries;
   public static byte maxPages;
   public static boolean enableCompression;
   public static int idleTimeoutMs;
   public static int sessionTimeoutMs;
   public static int maxConnections;
   public static boolean enablePrefetch;
   public static boolean enableSsl;
   public static int bufferSize;
   public static short connectTimeoutSec;
   public static short retryDelaySec;
   public static short threadCount;
   public static long maxCacheBytes;
   public static long maxDiskBytes;
   public static long minCacheBytes;
   public static String serverUrl;

   public AppConfig2() {
   }

   static {
      enableCache = true;
      enableStats = true;
      maxRetries = 3;
      maxPages = 20;
      enableCompression = true;
      // 480000 ms is 8 minutes idle and 600000 ms is 10 minutes per session.
      idleTimeoutMs = 480000;
      sessionTimeoutMs = 600000;
      maxConnections = 5;
      enablePrefetch = true;
      enableSsl = true;
      bufferSize = 2048;
      connectTimeoutSec = 30;
      retryDelaySec = 5;
      threadCount = 2;
      // 307200 bytes is 300 × 1024, and the minimum below is half of it, 153600.
      maxCacheBytes = 307200L;
      maxDiskBytes = 307200L;
      minCacheBytes = 153600L;
      serverUrl = "http://plugins.example/index.jsp";
   }
}
