// Stands in for the device's audio output properties (android.media.AudioManager.getProperty): the
// speaker stand-in's native output rate is 48000 Hz. Robolectric's own AudioManager shadow does
// the rest.
package device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioManagerStandIn extends ShadowAudioManager {
    @Implementation
    protected String getProperty(String key) {
        return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
    }
}
