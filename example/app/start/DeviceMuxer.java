// The device's muxer for the start command and the tests: Robolectric's own (the samples' bytes
// written one after another, no container), which also hands each finished file's tracks, with
// their formats and sample times, to the device's extractor, as a device reads back an MP4 file.
// Like a device's, it refuses to stop a file that got no sample.
package app.start;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class DeviceMuxer extends ShadowMediaMuxer {
    private static final Map<Long, String> PATHS = new HashMap<>();
    private static final Map<Long, List<Object[]>> TRACKS = new HashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long id = ReflectionHelpers.getField(muxer, "mNativeObject");
        PATHS.put(id, path);
        TRACKS.put(id, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object value = values[i];
            if (value instanceof Integer) {
                format.setInteger(keys[i], (Integer) value);
            } else if (value instanceof Long) {
                format.setLong(keys[i], (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(keys[i], (Float) value);
            } else if (value instanceof String) {
                format.setString(keys[i], (String) value);
            }
        }
        TRACKS.get(id).add(new Object[]{format, new ArrayList<byte[]>(), new ArrayList<Long>(), new ArrayList<Integer>()});
        return ShadowMediaMuxer.nativeAddTrack(id, keys, values);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        Object[] samples = TRACKS.get(id).get(track);
        byte[] bytes = new byte[size];
        buffer.duplicate().position(offset).get(bytes);
        ((List<byte[]>) samples[1]).add(bytes);
        ((List<Long>) samples[2]).add(timeUs);
        ((List<Integer>) samples[3]).add(flags);
        ShadowMediaMuxer.nativeWriteSampleData(id, track, buffer, offset, size, timeUs, flags);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void nativeStop(long id) {
        ShadowMediaMuxer.nativeStop(id);
        // As on a device, a file that got no sample cannot be finished.
        if (TRACKS.get(id).stream().allMatch(track -> ((List<?>) track[1]).isEmpty())) {
            throw new IllegalStateException("Failed to stop the muxer");
        }
        DeviceExtractor.FILES.remove(PATHS.get(id));
        for (Object[] track : TRACKS.get(id)) {
            DeviceExtractor.addTrack(PATHS.get(id), (MediaFormat) track[0], (List<byte[]>) track[1],
                    ((List<Long>) track[2]).stream().mapToLong(Long::longValue).toArray(),
                    ((List<Integer>) track[3]).stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
