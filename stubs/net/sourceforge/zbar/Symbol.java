// Stand-in for ZBar's Android library (net.sourceforge.zbar): one decoded symbol, carrying the
// decoded text as UTF-8 bytes.
package net.sourceforge.zbar;

public class Symbol {

    private final byte[] dataBytes;

    Symbol(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    public byte[] getDataBytes() {
        return dataBytes.clone();
    }
}
