/*
 * Wraps one MIDP record store named "template.1p_0". hasRecords and readRecord open it without
 * creating it, read from it, and then close it through closeStore, while deleteStore removes it.
 * Every failure is swallowed, so callers see false, null or nothing instead of an exception.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    private static String storeName() {
        return new StringBuffer().append(String.valueOf("template.1p")).append
                ("_").append(String.valueOf(0)).toString();
    }

    public static void deleteStore() {
        try {
            RecordStore.deleteRecordStore(storeName());
        } catch (Exception e) {
        }
    }

    /**
     * A missing store or any read error leaves count at 0, so the result is false.
     */
    public static boolean hasRecords() {
        RecordStore rs = null;
        int count = 0;
        try {
            rs = RecordStore.openRecordStore(storeName(), false);
            count = rs.getNumRecords();
        } catch (Exception e) {
        }
        closeStore(rs);
        if (count != 0)
            return true;
        else
            return false;
    }

    /**
     * Returns record 1 only, or null when the store is absent or that record cannot be read.
     */
    public static byte[] readRecord() {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName(), false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        closeStore(rs);
        return data;
    }

    private static void closeStore(RecordStore s) {
        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
