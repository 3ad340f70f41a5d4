package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTSourceDistanceModel;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host (Minecraft): SoundSystem on a real OpenAL device. Each played sound gets
 * its own source, playing silence for as long as the sound lasts (the game's sound files are art
 * that is not here).
 */
public class class_1140 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundSystem");
    private static final int RATE = 8000;

    private final Map<class_1113, class_4235.class_4236> field_18950 = new LinkedHashMap<>();
    private final class_1144 loader;
    private final long device;
    private final long context;

    public class_1140(class_1144 loader) {
        this.loader = loader;
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            throw new IllegalStateException("Failed to open OpenAL device");
        }
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        // Sources choose their own distance model, as in the game.
        AL10.alEnable(EXTSourceDistanceModel.AL_SOURCE_DISTANCE_MODEL);
        LOGGER.info("Sound engine started on {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
    }

    /** Play. */
    public class_11518 method_4854(class_1113 sound) {
        float seconds = loader.soundSeconds(sound.method_4775());
        if (seconds < 0) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", sound.method_4775());
            return class_11518.NOT_STARTED;
        }
        // Every play gets a new source with no limit; the game takes sources from a fixed pool and
        // drops the sound when none is free.
        field_18950.put(sound, new class_4235.class_4236(class_4224.play(silence(seconds))));
        return class_11518.STARTED;
    }

    /** Tick: closes finished sources and refreshes the position of the others. */
    public void method_20185(boolean paused) {
        if (paused) {
            return;
        }
        field_18950.values().removeIf(handle -> {
            if (handle.isStopped()) {
                handle.close();
                return true;
            }
            handle.method_19735(source -> source.method_19641(new class_243(0, 0, 0)));
            return false;
        });
    }

    boolean isPlaying(class_1113 sound) {
        return field_18950.containsKey(sound);
    }

    void stop(class_1113 sound) {
        class_4235.class_4236 handle = field_18950.get(sound);
        if (handle != null) {
            handle.method_19735(class_4224::method_19655);
        }
    }

    void setListener(class_243 pos) {
        AL10.alListener3f(AL10.AL_POSITION, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350);
    }

    public void forEachSource(BiConsumer<class_1113, class_4224> action) {
        field_18950.forEach((sound, handle) -> handle.method_19735(source -> action.accept(sound, source)));
    }

    void close() {
        field_18950.values().forEach(class_4235.class_4236::close);
        field_18950.clear();
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
    }

    /** A buffer of stereo silence {@code seconds} long. */
    private static int silence(float seconds) {
        ByteBuffer data = MemoryUtil.memAlloc(Math.max(2, Math.round(seconds * RATE) * 2));
        try {
            // 8-bit samples are unsigned; 128 is silence.
            MemoryUtil.memSet(data, 0x80);
            int buffer = AL10.alGenBuffers();
            AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO8, data, RATE);
            return buffer;
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /** Play result. */
    public enum class_11518 {
        STARTED,
        NOT_STARTED
    }
}
