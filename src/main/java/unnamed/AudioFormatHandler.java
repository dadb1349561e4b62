/*
 * Chooses audio handling by kind. For an AudioConfig it decides whether the config is accepted and
 * builds a matching MediaFormat. For a MediaFormat and an optional file path it builds the object
 * that reads or decodes the audio. Raw formats carry their frame size in the custom
 * "x-frame-size-in-bytes" key, which createMediaFormat writes and the default branch of
 * createDecoder reads back. kind is fixed at construction, so every call on one instance takes the
 * same branch.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public final class AudioFormatHandler extends BaseFormatHandler {

    // 0: AAC, 1 and any other value: raw PCM
    public final int kind;

    public AudioFormatHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isCompatible(AudioConfig conf) {
        switch (kind) {
            case 0: {
                if (conf == null) throw new NullPointerException();
                return conf.profile == AacProfile.AacLc;
            }
            case 1: {
                if (conf == null) throw new NullPointerException();
                return true;
            }
            default:
                return super.isCompatible(conf);
        }
    }

    @Override
    public final AudioDecoder createDecoder(MediaFormat mf, String path)
        throws IOException {
        switch (kind) {
            case 0: {
                if (mf == null) throw new NullPointerException();
                AudioDecoder decoder = null;
                // Without a path the decoder is built from the format alone. Only AAC-LC streams
                // get one; any other profile is logged and null is returned.
                if (path == null) {
                    // getInteger throws when the key is absent, so the format must carry a
                    // profile, sample rate and channel count.
                    int type = mf.getInteger(MediaFormat.KEY_AAC_PROFILE);
                    if (type == MediaCodecInfo.CodecProfileLevel.AACObjectLC) {
                        int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        decoder = new AacDecoder(sampleRate, channelCount, type);
                    } else {
                        Log.error("Stream is not supported.");
                    }
                } else {
                    // With a path the file is read by an AacExtractor, and the format's profile is
                    // not checked.
                    decoder = new AacExtractor(0, path, true);
                }
                return decoder;
            }
            case 1: {
                if (mf == null) throw new NullPointerException();
                // The format's contents are not read, and path is passed on even when null.
                return new RawAudioSource(path);
            }
            default: {
                if (mf == null) throw new NullPointerException();
                // A path is required; the frame size comes from the key that createMediaFormat
                // writes for raw formats.
                if (path != null) {
                    int frameSize = mf.getInteger("x-frame-size-in-bytes");
                    return new RawAudioExtractor(path, frameSize);
                } else {
                    Log.error("Path not provided. Stream is not supported.");
                    return null;
                }
            }
        }
    }

    @Override
    public final MediaFormat createMediaFormat(AudioConfig conf) {
        MediaFormat mf;
        switch (kind) {
            case 0: {
                if (conf == null) throw new NullPointerException();
                mf = new MediaFormat();
                mf.setString(MediaFormat.KEY_MIME, mimeType());
                mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, conf.sampleRate);
                mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, conf.channelCount);
                mf.setInteger(MediaFormat.KEY_BIT_RATE, conf.bitRate);
                AacProfile p = conf.profile;
                // ELD and HE are also mapped, while isCompatible accepts only LC; a null or any
                // other profile leaves KEY_AAC_PROFILE unset.
                if (p == AacProfile.AacLc) {
                    mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                } else if (p == AacProfile.AacEld) {
                    mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
                } else if (p == AacProfile.AacHe) {
                    mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
                }
                return mf;
            }
            case 1: {
                if (conf == null) throw new NullPointerException();
                // 16-bit samples: two bytes per channel
                int frameSize = conf.channelCount * 16 / 8;
                mf = new MediaFormat();
                mf.setString(MediaFormat.KEY_MIME, mimeType());
                mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, conf.sampleRate);
                mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, conf.channelCount);
                mf.setInteger("x-frame-size-in-bytes", frameSize);
                return mf;
            }
            default: {
                if (conf == null) throw new NullPointerException();
                // Multiplication happens before division, so 2 channels give 2 * 16 / 8 = 4 bytes
                // per frame and 1 channel gives 2.
                int frameSize = conf.channelCount * 16 / 8;
                mf = new MediaFormat();
                mf.setString(MediaFormat.KEY_MIME, mimeType());
                mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, conf.sampleRate);
                mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, conf.channelCount);
                mf.setInteger("x-frame-size-in-bytes", frameSize);
                return mf;
            }
        }
    }

    @Override
    public final String mimeType() {
        // Only kind 0 reports AAC; every other kind reports raw audio.
        switch (kind) {
            case 0: {
                return "audio/mp4a-latm";
            }
            case 1: {
                return "audio/raw";
            }
            default: {
                return "audio/raw";
            }
        }
    }

}
