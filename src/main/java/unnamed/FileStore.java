package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Keeps at most four open entries, each looked up by a key from nextHandle; -1 is the failure
 * result throughout.
 */
public final class FileStore
{
  /**
   * When -1, entries are plain URL strings and the returned id is the vector index rather than a
   * key.
   */
  public static int mode;
  private static int nextHandle = 0;
  // Holds FileHandle objects, or plain URL strings when mode is -1.
  private static Vector handles;

  static
  {
    mode = 1;
    handles = new Vector(4);
  }

  /**
   * Drops entries without closing their connections; closeAll closes them first.
   */
  public static void clear() {
    if (handles != null)
      handles.removeAllElements();
  }

  public static long getAvailableSize(int handleId) {
    if (handleId == -1)
      return -1L;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        return handle.connection.availableSize();
      }
    }
    return -1L;
  }

  public static int openWithMode(String name, String directory, int accessMode) {
    Connection connection = null;
    // Entries come into use only after canOpen passes: at most four entries, and no second entry
    // for the same URL.
    if (canOpen(name, directory)) {
      String url = buildUrl(name, directory);
      try {
        connection = (Connection)Connector.open(url, accessMode);
        // A missing target is created: a directory when name is empty, otherwise a file.
        if (!((FileConnection)connection).exists()) {
          if ((name == null) || (name.equals("")))
            ((FileConnection)connection).mkdir();
          else
            ((FileConnection)connection).create();
        }
      }
      catch (Exception e) {
        // A failed open or create leaves nothing in the list and returns -1.
        if (connection != null)
          try {
            connection.close();
          }
          catch (Exception ignored)
          {
          }
        connection = null;
      }
      if (connection != null) {
        // Incremented before use, so keys start at 1, never equal -1 and are not reused after a
        // close.
        nextHandle += 1;
        FileHandle handle = new FileHandle(nextHandle, url, (FileConnection)connection);
        handles.addElement(handle);
        return handle.key;
      }
    }
    return -1;
  }

  public static boolean closeAndDelete(int handleId) {
    if (handleId == -1)
      return false;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId)
        try {
          // Streams are closed before the file is deleted.
          if (handle.inputStream != null) {
            try {
              handle.inputStream.close();
            }
            catch (IOException ignored)
            {
            }
            handle.inputStream = null;
          }
          if (handle.outputStream != null) {
            try {
              handle.outputStream.close();
            }
            catch (IOException ignored)
            {
            }
            handle.outputStream = null;
          }
          // A failed delete is ignored, so the entry is still closed and removed.
          try
          {
            if (handle.connection != null)
              handle.connection.delete();
          }
          catch (Exception ignored)
          {
          }
          if (handle.connection != null) {
            try {
              ((Connection)handle.connection).close();
            }
            catch (IOException ignored)
            {
            }
            handle.connection = null;
          }
          handles.removeElement(handle);
          return true;
        }
        catch (Exception e) {
          e.printStackTrace();
          return false;
        }
    }
    return false;
  }

  private static boolean canOpen(String name, String directory) {
    String url = buildUrl(name, directory);
    if ((name.length() == 0) && (directory.length() == 0)) {
      return false;
    }
    if (handles.size() >= 4)
    {
      return false;
    }
    // Path-only entries skip the duplicate check.
    if (mode == -1)
    {
      return true;
    }
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      // Compares against the full URL, so "a.txt" in "e/" and "e/a.txt" with no name count as the
      // same file.
      if (handle.path.equals(url)) {
        return false;
      }
    }
    return true;
  }

  public static int openReadWrite(String name, String directory) {
    // Access mode 3 is Connector.READ_WRITE.
    return openFileHandle(name, directory, 3);
  }

  public static int openFileHandle(String name, String directory, int accessMode)
  {
    FileConnection connection = null;
    if (canOpen(name, directory)) {
      String url = buildUrl(name, directory);
      if (mode == -1) {
        handles.addElement(url);
        return handles.size() - 1;
      }
      try {
        connection = (FileConnection)Connector.open(url, accessMode);
        // Unlike openWithMode, a missing file is not created; the open fails with -1.
        if (!connection.exists()) {
          connection.close();
          connection = null;
        }
      }
      catch (Exception e) {
        if (connection != null)
          try {
            connection.close();
          }
          catch (Exception ignored)
          {
          }
        connection = null;
      }
      if (connection != null) {
        nextHandle += 1;
        FileHandle handle = new FileHandle(nextHandle, url, connection);
        handles.addElement(handle);
        return handle.key;
      }
    }
    return -1;
  }

  /**
   * Adds a URL without the limit or duplicate checks and returns its vector index.
   */
  public static int queuePath(String name, String directory) {
    String url = buildUrl(name, directory);
    handles.addElement(url);
    return handles.size() - 1;
  }

  public static DataInputStream openInputStream(int handleId) {
    if (handleId == -1)
      return null;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        return handle.openInputStream();
      }
    }
    return null;
  }

  public static DataOutputStream openOutputStream(int handleId) {
    return openOutputStreamAt(handleId, 0L);
  }

  public static DataOutputStream openOutputStreamAt(int handleId, long offset) {
    if (handleId == -1)
      return null;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        return handle.openOutputStream(offset);
      }
    }
    return null;
  }

  public static String getFileName(int handleId) {
    if (handleId == -1)
      return null;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        int slash = handle.path.lastIndexOf('/');
        return handle.path.substring(slash + 1, handle.path.length());
      }
    }
    return null;
  }

  public static String getDirectory(int handleId) {
    if (handleId == -1)
      return null;
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        int slash = handle.path.lastIndexOf('/');
        String folder = handle.path.substring(0, slash + 1);
        return folder.substring("file:///".length(), folder.length());
      }
    }
    return null;
  }

  public static String getPath(int index) {
    // Returns the entry's URL by vector index; meant for path-only entries.
    return (index != -1) && (handles != null) && (handles.size() != 0) ? handles.elementAt(index).toString() : null;
  }

  public static long getFileSize(int handleId)
  {
    if (handleId == -1)
      return -1L;
    if (mode == -1) {
      String url = getPath(handleId);
      FileConnection connection = null;
      try {
        // Opens read-only just for the size and closes again.
        connection = (FileConnection)Connector.open(url, 1);
        long size = connection.fileSize();
        connection.close();
        return size;
      }
      catch (Exception e) {
        e.printStackTrace();
        return 1000L;
      }
    }
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        try {
          return handle.connection.fileSize();
        }
        catch (IOException e) {
          return -1L;
        }
      }
    }
    return -1L;
  }

  public static void closeHandle(int handleId) {
    for (int i = 0; i < handles.size(); i++) {
      FileHandle handle = (FileHandle)handles.elementAt(i);
      if (handle.key == handleId) {
        handle.closeAll();
        handles.removeElementAt(i);
        return;
      }
    }
  }

  public static void closeAll() {
    // Always takes index 0, since removal shifts the rest down.
    while (handles.size() > 0) {
      FileHandle handle = (FileHandle)handles.elementAt(0);
      handle.closeAll();
      handles.removeElementAt(0);
    }
  }

  public static Enumeration listFiles(String path, boolean showHidden) {
    // An empty path lists the file system roots instead of a directory.
    if (path.equals(""))
      return FileSystemRegistry.listRoots();
    Connection connection = null;
    String url = buildUrl("", path);
    try {
      connection = (Connection)Connector.open(url, 1);
      // Filter "*" with true also lists hidden entries.
      Enumeration entries = ((FileConnection)connection).list("*", true);
      connection.close();
      connection = null;
      return entries;
    }
    catch (Exception e) {
    }
    finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
    }
    // Returns null when the directory cannot be opened or listed.
    return null;
  }

  private static String buildUrl(String name, String directory) {
    String url = directory + name;
    // A full URL is accepted unchanged.
    if (!url.startsWith("file:///"))
      url = "file:///" + url;
    return url;
  }

  public static boolean deleteFile(String name, String directory) {
    String url = buildUrl(name, directory);
    Connection connection = null;
    try {
      // Opened read-write, as delete requires.
      connection = (Connection)Connector.open(url);
      ((FileConnection)connection).delete();
      connection.close();
      connection = null;
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return false;
  }

  public static boolean renameFile(String name, String directory, String newName) {
    String url = buildUrl(name, directory);
    Connection connection = null;
    try {
      connection = (Connection)Connector.open(url);
      if (!((FileConnection)connection).exists())
        return false;
      ((FileConnection)connection).rename(newName);
      connection.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return true;
  }

  public static long getFreeSpace(String path) {
    String url = buildUrl("", path);
    Connection connection = null;
    try {
      connection = (Connection)Connector.open(url, 1);
      // The finally block still closes the connection after this value is returned.
      return ((FileConnection)connection).availableSize();
    }
    catch (Exception e) {
      e.printStackTrace();
      return -1L;
    }
    finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
    }
  }

  public static boolean fileExists(String name, String directory) {
    String url = buildUrl(name, directory);
    Connection connection = null;
    try {
      connection = (Connection)Connector.open(url, 1);
      if (!((FileConnection)connection).exists())
        return false;
      connection.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return true;
  }

  // Appends the last seven digits of the current time until the name is unused.
  public static String findFreeName(String name, String directory) {
    String candidate = name;
    while (fileExists(candidate, directory)) {
      String extension = "";
      int dot = candidate.lastIndexOf('.');
      // dot > 0 keeps a leading-dot name such as ".cfg" whole, with no extension split off.
      if (dot > 0) {
        extension = candidate.substring(dot, candidate.length());
        candidate = candidate.substring(0, dot);
      }
      String time = String.valueOf(System.currentTimeMillis());
      String suffix = time.substring(time.length() - 7, time.length());
      // "a.txt" at time 1700000001234 becomes "a_0001234.txt"; a second pass strips ".txt" again
      // and gives "a_0001234_0001240.txt".
      candidate = candidate + "_" + suffix + extension;
    }
    return candidate;
  }
}
