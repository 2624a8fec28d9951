// Stand-in for ZBar's Android library (net.sourceforge.zbar): scans a Y800 frame for a barcode,
// with the decoding handed to ZXing (PlanarYUVLuminanceSource, HybridBinarizer, MultiFormatReader
// with TRY_HARDER). ZXing reports at most one symbol per frame.
package net.sourceforge.zbar;

import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private static final String TAG = ImageScanner.class.getSimpleName();

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    public ImageScanner() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Accepted and ignored: ZXing always scans every row and column, which is what density 1
     * asks for.
     */
    public void setConfig(int symbolType, int config, int value) {
    }

    /** Returns the number of symbols found in the image; their data is in getResults(). */
    public int scanImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] data = image.getData();
        List<Symbol> found = new ArrayList<>();
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            found.add(new Symbol(result.getText().getBytes(StandardCharsets.UTF_8)));
        } catch (NotFoundException e) {
            // MultiFormatReader also reports checksum and format failures as NotFoundException.
            Log.v(TAG, "no symbol in " + width + "x" + height + " frame");
        } finally {
            reader.reset();
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
