/*
 * The start: Robolectric as the phone that hosts the app. It builds SpectrumActivity as the
 * launcher does, is the microphone (a 16-bit mono WAV named by -Dwav, paced like real recording,
 * silence when none is named or past its end), answers the RECORD_AUDIO request as a user who
 * taps Allow, lets the app run for -Dseconds (3 by default), then draws the window into
 * target/spectrum-screen.png and stops the activity. Plain test runs leave it out; run it with
 * mvn -B -q test -Dtest=AppHost -Dwav=tone.wav -Dseconds=5
 */
package org.alrerio.spectrum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        String wav = System.getProperty("wav", "");
        final short[] samples = wav.isEmpty() ? new short[0] : readWav(new File(wav));
        Phone.microphone(record -> new Microphone(samples, record.getSampleRate()));

        ActivityController<SpectrumActivity> controller = Robolectric.buildActivity(SpectrumActivity.class).setup();
        SpectrumActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        long end = System.nanoTime() + (long) (1e9 * Double.parseDouble(System.getProperty("seconds", "3")));
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/spectrum-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Reads the samples of a 16-bit mono PCM WAV file. */
    static short[] readWav(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[12];
            data.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a WAV file: " + file);
            }
            byte[] chunk = new byte[8];
            while (true) {
                data.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] body = new byte[size + (size & 1)];
                data.readFully(body, 0, id.equals("data") ? size : body.length);
                ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (id.equals("fmt ") && (buffer.getShort(0) != 1 || buffer.getShort(2) != 1 || buffer.getShort(14) != 16)) {
                    throw new IOException("not 16-bit mono PCM: " + file);
                }
                if (id.equals("data")) {
                    short[] samples = new short[size / 2];
                    buffer.asShortBuffer().get(samples);
                    return samples;
                }
            }
        }
    }

    /** Hands out the samples as they are, each read returning once its samples would have been recorded. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] samples;
        private final int sampleRate;
        private long start = -1;
        private long position;

        Microphone(short[] samples, int sampleRate) {
            this.samples = samples;
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
            if (start < 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i < size; i++, position++) {
                audioData[offset + i] = position < samples.length ? samples[(int) position] : 0;
            }
            long due = (start + position * 1000000000L / sampleRate - System.nanoTime()) / 1000000;
            if (due > 0) {
                try {
                    Thread.sleep(due);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }
}
