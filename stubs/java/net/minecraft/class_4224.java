package net.minecraft;

import org.lwjgl.openal.AL10;

/**
 * Stand-in for the host (Minecraft): Source, one OpenAL source and the buffer it plays. Like the
 * game's, it starts at the listener with no distance attenuation, as music does.
 */
public class class_4224 {
    private final int field_18893;
    private final int buffer;

    private class_4224(int id, int buffer) {
        this.field_18893 = id;
        this.buffer = buffer;
    }

    /** A new source playing {@code buffer}, which it deletes on close. */
    static class_4224 play(int buffer) {
        class_4224 source = new class_4224(AL10.alGenSources(), buffer);
        AL10.alSourcei(source.field_18893, AL10.AL_BUFFER, buffer);
        AL10.alSourcei(source.field_18893, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSourcei(source.field_18893, AL10.AL_DISTANCE_MODEL, AL10.AL_NONE);
        source.method_19641(new class_243(0, 0, 0));
        AL10.alSourcePlay(source.field_18893);
        return source;
    }

    /** The OpenAL source id. */
    public int id() {
        return field_18893;
    }

    /** Set position. */
    public void method_19641(class_243 pos) {
        AL10.alSource3f(field_18893, AL10.AL_POSITION, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350);
    }

    /** Stop. */
    public void method_19655() {
        AL10.alSourceStop(field_18893);
    }

    /** Close: stops and deletes the source and its buffer. */
    public void method_19646() {
        method_19655();
        AL10.alDeleteSources(field_18893);
        AL10.alDeleteBuffers(buffer);
    }

    boolean isStopped() {
        return AL10.alGetSourcei(field_18893, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }
}
