package org.lanmetro;

public class Cursor {
    static {
        // Runs once at class load, before any AutomergeSys call here.
        LoadLibrary.initialize();
    }

    private byte[] raw;

    public static Cursor fromBytes(byte[] bytes) {
        return AutomergeSys.cursorFromBytes(bytes);
    }

    public static Cursor fromString(String str) {
        return AutomergeSys.cursorFromString(str);
    }

    @Override
    public String toString() {
        return AutomergeSys.cursorToString(this);
    }

    /**
     * Returns a copy; caller edits never reach raw.
     */
    public byte[] toBytes() {
        return (byte[]) this.raw.clone();
    }
}
