package audio;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** The audio-export state: one merge at a time, on its own thread, with a cancel flag. */
public final class AudioExporter {
    public final Context context;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean exporting;

    public AudioExporter(Context context) {
        this.context = context;
    }

    /** Writes a 16 kHz 16-bit mono WAV header for the given data size at the file's start. */
    public static void writeHeader(RandomAccessFile file, long dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes());
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000);
        header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
        file.seek(0L);
        file.write(header.array());
    }
}
