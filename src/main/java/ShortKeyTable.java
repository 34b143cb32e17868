/**
 * Growable table of five-short rows: key, primary, primary flag, secondary, secondary flag. Unused
 * rows are all -1, and lookups stop at the first row whose key is -1. upsert with checkExisting
 * sets cursor, and the getters read the row at cursor. -2 in the secondary column marks a row
 * created by setPrimary whose secondary is not set yet.
 */
public class ShortKeyTable {
    short[][] entries;
    int count;
    int cursor;

    public ShortKeyTable() {;
        this.allocate(3);
    }

    /**
     * With checkExisting, an existing key only fills a -2 secondary and points cursor at that row;
     * a new key points cursor at the row about to be appended. Without it, the cursor is left
     * unchanged.
     */
    public void upsert(short[] values, boolean checkExisting) {
        if (checkExisting) {
            int index = this.indexOf(values[0]);
            if (index >= 0) {
                if (this.entries[index][3] == -2) {
                    this.entries[index][3] = values[3];
                    this.entries[index][4] = values[4];
                }
                this.cursor = index;
                return;
            }
            this.cursor = this.count;
        }
        if (this.isFull()) {
            this.grow();
        }
        // Only the first five values are copied, so values must hold at least five.
        System.arraycopy(values, 0, this.entries[this.count++], 0, 5);
    }

    public void insert(short key, short primary, byte primaryFlag, short secondary, byte secondaryFlag, boolean checkExisting) {
        this.upsert(new short[] { key, primary, primaryFlag, secondary, secondaryFlag }, checkExisting);
    }

    public void setPrimary(short key, short primary, byte primaryFlag) {
        int index = this.indexOf(key);
        if (index >= 0) {
            this.entries[index][1] = primary;
            this.entries[index][2] = primaryFlag;
        } else {
            // Inserts with secondary -2 so a later checked upsert can fill in the secondary
            // values.
            this.insert(key, primary, primaryFlag, (short) -2, (byte) -1, false);
        }
    }

    public void setSecondary(short key, short secondary, byte secondaryFlag) {
        int index = this.indexOf(key);
        if (index >= 0) {
            this.entries[index][3] = secondary;
            this.entries[index][4] = secondaryFlag;
        } else {
            this.insert(key, (short) -1, (byte) -1, secondary, secondaryFlag, false);
        }
    }

    public int indexOf(short key) {
        // Rows fill from the front, so the first row with key -1 ends the search.
        for (int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i][0] == key) {
                return i;
            }
            if (this.entries[i][0] == -1) {
                return -1;
            }
        }
        return -1;
    }

    private boolean isFull() {
        return this.entries.length == this.count;
    }

    private void grow() {
        // Grows by two rows, e.g. 3 to 5. Rows are copied by reference, and the new rows come from
        // allocate, filled with -1.
        short[][] copy = new short[this.entries.length][5];
        System.arraycopy(this.entries, 0, copy, 0, this.entries.length);
        this.allocate(this.entries.length + 2);
        System.arraycopy(copy, 0, this.entries, 0, copy.length);
    }

    private void allocate(int size) {
        this.entries = new short[size][5];
        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < 5; ++col) {
                this.entries[row][col] = -1;
            }
        }
    }

    public short getPrimary() {
        return this.entries[this.cursor][1];
    }

    public byte getPrimaryFlag() {
        return (byte) this.entries[this.cursor][2];
    }

    public short getSecondary() {
        return this.entries[this.cursor][3];
    }

    public byte getSecondaryFlag() {
        return (byte) this.entries[this.cursor][4];
    }
}
