// Stand-in for ZBar's Android library (net.sourceforge.zbar): the configuration constants the app
// passes to ImageScanner.setConfig. The values follow ZBar's zbar_config_t numbering.
package net.sourceforge.zbar;

public class Config {

    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
