/*
 * Helpers over MIDP RecordStore: deleting a store whose name matches ignoring case, closing a
 * store while swallowing errors, and opening a store with one retry after deleting it when the
 * first open fails.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {

   public RecordStoreUtil() {
      new Hashtable(1);
   }

   /**
    * Returns true whether or not a store was found and deleted; it returns false only when listing
    * or deleting throws. The delete uses the name as given.
    */
   public static boolean deleteStore(String name) {
      try {
         boolean found = false;
         if(name != null) {
            String[] names = RecordStore.listRecordStores();
            if(names != null) {
               for(int i = 0; i < names.length; ++i) {
                  if (name.equalsIgnoreCase(names[i])) {
                     found = true;
                     break;
                  }
               }
            }
         }

         if(found) {
            RecordStore.deleteRecordStore(name);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static void closeQuietly(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * A RecordStoreException on the first open deletes the store and tries once more, and a second
    * failure is thrown. A null or empty name gives null.
    */
   public static RecordStore openOrRecreate(String name, boolean create) throws RecordStoreException {
      if(name != null && name.length() > 0) {
         RecordStore store;
         try {
            store = RecordStore.openRecordStore(name, create);
         } catch (RecordStoreException e) {
            closeQuietly((RecordStore)null);
            deleteStore(name);
            store = RecordStore.openRecordStore(name, create);
         }

         return store;
      } else {
         return null;
      }
   }
}
