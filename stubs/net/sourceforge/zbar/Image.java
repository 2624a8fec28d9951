// Stand-in for ZBar's Android library (net.sourceforge.zbar): an image frame holding 8-bit
// greyscale ("Y800") pixels, width * height luma bytes. Longer data is accepted, since a camera
// NV21 frame begins with exactly that luma plane.
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }
}
