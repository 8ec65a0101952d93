package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Windows audio capture through Java Sound. Prefers a loopback recording device ("Stereo Mix"
 * and similar, when the sound driver offers one and it is enabled), which carries what the
 * machine is playing; otherwise it captures the default recording line like
 * {@link JavaSoundAudioCapture}.
 */
public class WindowsAudioCapture extends JavaSoundAudioCapture {

    /** Lower-case name fragments of the usual driver-provided loopback inputs. */
    private static final String[] LOOPBACK_NAMES = {"stereo mix", "what u hear", "wave out mix", "loopback"};

    /** True when the line opened by the last start() is a loopback device. */
    private volatile boolean loopback;

    /**
     * Tries each mixer whose name looks like a loopback input, in the order Java Sound lists them,
     * and returns the first line that opens. Devices that fail are logged and skipped, and the
     * default line is used when none open.
     */
    @Override
    protected TargetDataLine openLine(AudioFormat format) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (!isLoopbackName(mixerInfo.getName())) continue;
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            // Port mixers share the device name but offer no TargetDataLine, so they drop out here.
            if (!mixer.isLineSupported(info)) continue;
            try {
                TargetDataLine l = (TargetDataLine) mixer.getLine(info);
                l.open(format, lineBufferBytes(format));
                // Set only once the line is open, so a device that fails to open never reports
                // loopback.
                loopback = true;
                DorlaLixClient.LOGGER.info("[WinAudio] capturing from loopback device '{}'", mixerInfo.getName());
                return l;
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                DorlaLixClient.LOGGER.debug("[WinAudio] loopback device '{}' unusable: {}",
                        mixerInfo.getName(), e.getMessage());
            }
        }
        // Reset here so supportsDesktopLoopback reflects the latest start(), not an earlier
        // loopback success.
        loopback = false;
        return super.openLine(format);
    }

    @Override
    public boolean supportsDesktopLoopback() {
        return loopback;
    }

    private static boolean isLoopbackName(String name) {
        if (name == null) return false;
        // Locale.ROOT keeps the match independent of the user's locale, for example the Turkish
        // dotless i.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String fragment : LOOPBACK_NAMES) {
            if (lower.contains(fragment)) return true;
        }
        return false;
    }
}
