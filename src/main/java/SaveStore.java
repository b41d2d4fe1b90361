import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the saved battle in record stores, one store per name holding a single record.
 * createRecord or replaceRecord picks the store that the next write fills; openRecord loads a
 * store that the read calls then take apart in the order it was written. Every value is stored
 * as a 4-byte big-endian int, and an array length of -1 marks a null array.
 */
public final class SaveStore {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayInputStream in;
    private RecordStore store;

    /** Starts the store afresh: an earlier store of that name is deleted first. */
    public final void createRecord(String name) {
        // Any open store is closed first, so its record is kept.
        this.save();
        try {
            // After the delete, the store reopens empty, so the first commit adds record 1.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // there was none
        }
        this.replaceRecord(name);
    }

    /** Opens the store (made if missing) so that the next write replaces its record. */
    public final void replaceRecord(String name) {
        this.save();
        try {
            this.store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            // With no store open, commit drops what was put and nothing is saved.
            this.store = null;
        }
    }

    /** Closes the store being written, which ends the save. */
    public final void save() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
            this.store = null;
        }
    }

    /** Ends any save and drops the data read so far, before a saved battle is loaded. */
    public final void reset() {
        this.save();
        this.in = null;
    }

    /** 0 if the store holds a save, 2 if it is missing or empty, 1 if the stores cannot be read. */
    public final int recordStatus(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count > 0 ? 0 : 2;
        } catch (RecordStoreNotFoundException e) {
            return 2;
        } catch (RecordStoreException e) {
            return 1;
        }
    }

    /** Loads the record for the read calls; a missing one reads as -1 values (empty or null). */
    public final void openRecord(String name) {
        this.save();
        byte[] data = new byte[0];
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                // Only record 1 is read, the only one commit ever writes.
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // read as missing
        }
        this.in = new ByteArrayInputStream(data);
    }

    public final int[] readInts() {
        // A length of -1 (null or past the end) reads as an empty array.
        int[] a = new int[Math.max(0, this.next())];
        for (int i = 0; i < a.length; i++) {
            a[i] = this.next();
        }
        return a;
    }

    /** A grid written as null (or missing) reads back as {{-1}}. */
    public final int[][] readIntGrid() {
        int n = this.next();
        if (n < 0) {
            // As a unit's stats this is one slot whose stat 0 is -1, which Level treats as empty.
            return new int[][] {{-1}};
        }
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = this.readInts();
        }
        return a;
    }

    public final short[][] readGrid(int rows, int cols) {
        short[][] a = new short[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Values pass through a cast to short, so only values written from a short come
                // back unchanged.
                a[i][j] = (short) this.next();
            }
        }
        return a;
    }

    public final byte[][] readTable() {
        int[][] g = this.readIntGrid();
        byte[][] a = new byte[g.length][];
        for (int i = 0; i < g.length; i++) {
            a[i] = new byte[g[i].length];
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = (byte) g[i][j];
            }
        }
        return a;
    }

    public final String[] readStrings() {
        String[] a = new String[Math.max(0, this.next())];
        for (int i = 0; i < a.length; i++) {
            int n = this.next();
            // A length of -1 leaves that entry null, matching write(String[]).
            if (n >= 0) {
                char[] c = new char[n];
                for (int j = 0; j < n; j++) {
                    c[j] = (char) this.next();
                }
                a[i] = new String(c);
            }
        }
        return a;
    }

    /** Gives each unit, in order, the stats table written for it. */
    public final void readUnits(Unit[] units) {
        for (int i = 0; i < units.length; i++) {
            units[i].stats = this.readIntGrid();
        }
    }

    /**
     * Each write commits, and each commit replaces the record whole. Pick a store before every
     * write, or the earlier data is lost.
     */
    public final void write(int[] a) {
        this.putInts(a);
        this.commit();
    }

    public final void write(int[][] a) {
        this.putGrid(a);
        this.commit();
    }

    /** Only the values: readGrid is told the size. */
    public final void write(short[][] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                this.put(a[i][j]);
            }
        }
        this.commit();
    }

    public final void write(byte[][] a) {
        // This is the same layout as putGrid, so readTable reads it through readIntGrid.
        this.put(a.length);
        for (int i = 0; i < a.length; i++) {
            this.put(a[i].length);
            for (int j = 0; j < a[i].length; j++) {
                this.put(a[i][j]);
            }
        }
        this.commit();
    }

    public final void write(String[] a) {
        this.put(a.length);
        for (int i = 0; i < a.length; i++) {
            String s = a[i];
            this.put(s == null ? -1 : s.length());
            for (int j = 0; s != null && j < s.length(); j++) {
                // Each char takes a full 4-byte int.
                this.put(s.charAt(j));
            }
        }
        this.commit();
    }

    public final void write(Unit[] units) {
        for (int i = 0; i < units.length; i++) {
            // readUnits must be given as many units, in the same order.
            this.putGrid(units[i].stats);
        }
        this.commit();
    }

    /** Reads one int; past the end every byte reads as 0xFF, so the result is -1. */
    private int next() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (this.in.read() & 0xFF);
        }
        return v;
    }

    private void put(int v) {
        for (int s = 24; s >= 0; s -= 8) {
            // ByteArrayOutputStream keeps the low 8 bits of each shift; 300 is written as 0, 0, 1,
            // 44.
            this.out.write(v >> s);
        }
    }

    private void putInts(int[] a) {
        this.put(a.length);
        for (int i = 0; i < a.length; i++) {
            this.put(a[i]);
        }
    }

    private void putGrid(int[][] a) {
        if (a == null) {
            this.put(-1);
            return;
        }
        this.put(a.length);
        for (int i = 0; i < a.length; i++) {
            this.putInts(a[i]);
        }
    }

    /** Stores what was put as the record of the store being written. */
    private void commit() {
        byte[] b = this.out.toByteArray();
        // The buffer is emptied before the store check, so data put while no store is open is not
        // carried into the next record.
        this.out.reset();
        if (this.store == null) {
            return;
        }
        try {
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(b, 0, b.length);
            } else {
                this.store.setRecord(1, b, 0, b.length);
            }
        } catch (RecordStoreException e) {
            // a full store keeps its old record
        }
    }
}
