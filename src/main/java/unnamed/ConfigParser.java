/*
 * Turns a record call's argument map into a RecordConfig. It resolves the optional device id
 * against the system's current input devices and fills in defaults for missing values.
 */
package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class ConfigParser {
    // Reads the call's arguments; a missing one takes its default. device is an id from
    // listInputDevices: an id no input has is refused.
    public static RecordConfig parse(EventHolder call, Context context) {
        Object id = call.argument("device");
        AudioDeviceInfo device = null;
        if (id != null) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo input : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                // The argument is matched against each device id's decimal string, and the loop
                // keeps the last matching input.
                if (String.valueOf(input.getId()).equals(id)) device = input;
            }
            if (device == null) {
                throw new IllegalArgumentException("No input device with id " + id + ".");
            }
        }
        Object encoder = call.argument("encoder");
        // The defaults are encoder aacLc, 128000 bit/s, 44100 Hz and 2 channels; useLegacy is true
        // only for a Boolean true.
        return new RecordConfig((String) call.argument("path"), encoder != null ? (String) encoder : "aacLc",
                intArgument(call, "bitRate", 128000), intArgument(call, "sampleRate", 44100),
                intArgument(call, "numChannels", 2), device, Boolean.TRUE.equals(call.argument("useLegacy")));
    }

    private static int intArgument(EventHolder call, String key, int defaultValue) {
        Object value = call.argument(key);
        // Any Number is narrowed to int, so 44100.0 becomes 44100; a value that is not a Number
        // throws ClassCastException.
        return value != null ? ((Number) value).intValue() : defaultValue;
    }
}
