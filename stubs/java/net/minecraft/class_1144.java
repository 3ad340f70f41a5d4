package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the host (Minecraft): SoundManager. A sound event is known when the
 * {@code assets/<namespace>/sounds.json} on the class path names it and its first sound's Ogg file
 * is there; the game's own {@code minecraft} sounds are taken as known, since their list and art
 * are not here.
 */
public class class_1144 {
    /** How long a game sound plays; its art is not here. */
    private static final float GAME_SOUND_SECONDS = 120.0F;

    private final Map<String, JsonObject> soundLists = new HashMap<>();
    private final class_1140 soundSystem = new class_1140(this);

    /** Play. */
    public void method_4873(class_1113 sound) {
        soundSystem.method_4854(sound);
    }

    /** Is playing. */
    public boolean method_4877(class_1113 sound) {
        return soundSystem.isPlaying(sound);
    }

    public void stop(class_1113 sound) {
        soundSystem.stop(sound);
    }

    public void tick(boolean paused) {
        soundSystem.method_20185(paused);
    }

    public void close() {
        soundSystem.close();
    }

    public class_1140 soundSystem() {
        return soundSystem;
    }

    void setListener(class_243 pos) {
        soundSystem.setListener(pos);
    }

    /** Length in seconds of the sound that {@code id} names, or -1 when there is none. */
    float soundSeconds(class_2960 id) {
        if (id.namespace.equals("minecraft")) {
            return GAME_SOUND_SECONDS;
        }
        JsonObject list = soundLists.computeIfAbsent(id.namespace, namespace -> {
            byte[] json = resource("assets/" + namespace + "/sounds.json");
            return json == null ? new JsonObject()
                    : JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        });
        if (!list.has(id.path)) {
            return -1;
        }
        // Only the first entry counts, and entries of type event are read as file names; the game
        // picks a listed sound at random by weight and follows events.
        JsonElement sound = list.getAsJsonObject(id.path).getAsJsonArray("sounds").get(0);
        String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
        int colon = name.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : name.substring(0, colon);
        byte[] ogg = resource("assets/" + namespace + "/sounds/" + name.substring(colon + 1) + ".ogg");
        return ogg == null ? -1 : oggSeconds(ogg);
    }

    /**
     * An Ogg Vorbis stream's length: the last page's granule position is its length in samples, and
     * the identification header on the first page holds the sample rate.
     */
    private static float oggSeconds(byte[] ogg) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        // 27-byte page header, one lacing value, then 12 bytes into the identification packet.
        int rate = bytes.getInt(40);
        for (int i = ogg.length - 27; i >= 0; i--) {
            if (ogg[i] == 'O' && ogg[i + 1] == 'g' && ogg[i + 2] == 'g' && ogg[i + 3] == 'S') {
                return bytes.getLong(i + 6) / (float) rate;
            }
        }
        return -1;
    }

    private static byte[] resource(String path) {
        try (InputStream in = class_1144.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
