// Stands in for the device's audio codecs (android.media.MediaCodec): the "audio/mp4a-latm"
// encoder and decoder and the "audio/raw" decoder pass the PCM through unchanged. Robolectric's
// own MediaCodec shadow does the buffer handling; this one only gives every codec buffers large
// enough for the extractor stand-in's samples (1024 frames) and the app's PCM blocks.
package device;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class MediaCodecStandIn extends ShadowMediaCodec {
    static final int BUFFER_BYTES = 64 * 1024;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        CodecConfig passThrough = new CodecConfig(BUFFER_BYTES, BUFFER_BYTES, (in, out) -> out.put(in));
        addEncoder(name, passThrough);
        addDecoder(name, passThrough);
        super.__constructor__(name, nameIsType, encoder);
    }
}
