package com.dalrivia.rn_qrcode_reader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

/**
 * Plays the user and the device for the tests: starts the app as the launcher does, opens the
 * scanner and shows the camera a frame holding a QR code.
 */
final class Device {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    static MainActivity start() {
        // The device's notification sound, which the scanner beeps with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(100, 0));
        try {
            // FileProvider keeps the files folder of the test that used it first; each test's app
            // has a folder of its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the loaders' background work has reached it, 5 s at most. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static ScanFragment openScanner(MainActivity activity) {
        activity.findViewById(R.id.home_logo).performClick();
        idle();
        return (ScanFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The preview surface comes up and the camera sends one frame showing text as a QR code. */
    static void show(ScanFragment scanner, String text) throws Exception {
        SurfaceView preview = (SurfaceView) scanner.preview.getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, WIDTH, HEIGHT);
        shadowOf(scanner.mCamera).invokePreviewCallback(frame(text));
        idle();
    }

    /** A Y800 frame, white, with the code drawn in black; a null text gives an empty frame. */
    static byte[] frame(String text) throws Exception {
        byte[] frame = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // ZXing 3.5.4 draws some codes with a UTF-8 mark at lower levels that it can't read back.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(y + 40) * WIDTH + x + 120] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
