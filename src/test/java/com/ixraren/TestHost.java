package com.ixraren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.Launch;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4224;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.openal.AL10;

/**
 * Starts the client as the example does: the config files are written first, then the loader
 * stand-in calls the entrypoint and a client opens with a player in an empty world. It also keeps
 * what is logged.
 */
public final class TestHost {
    /**
     * With feet at 64, roof(20) fills y 69 up to 88.
     */
    public static final int FEET_Y = 64;

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    public final class_310 client = new class_310();
    public class_638 world;

    /** Puts the player, at (0.5, FEET_Y, 0.5), in a new empty world. */
    public void enter(String dimension, boolean ceiling) {
        world = new class_638(class_2960.method_60655("minecraft", dimension), ceiling);
        client.field_1687 = world;
        client.field_1724 = new class_746(world, 0.5, FEET_Y, 0.5);
    }

    /** Starts with the given config files' text; null leaves a file out. */
    public static TestHost start(String dimension, boolean ceiling, String config, String skyConfig) throws IOException {
        PrintStream err = System.err;
        // Each call wraps whatever System.err is at that moment. After several starts, a byte
        // passes through every wrapper and is appended to LOG once per start. LOG is never
        // cleared, so log() holds all output since the class loaded.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                // Writes can come from any thread, and log() reads under the same lock.
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
        // The files are written before the entrypoint runs, so it loads this text.
        config(config, skyConfig);
        Launch.initializeClient();
        TestHost host = new TestHost();
        host.enter(dimension, ceiling);
        return host;
    }

    /** Writes the config files' text; null leaves a file out. */
    public static void config(String config, String skyConfig) throws IOException {
        Path dir = FabricLoader.getInstance().getConfigDir();
        write(dir.resolve("ixraren.properties"), config);
        write(dir.resolve("ixraren-sky.properties"), skyConfig);
    }

    private static void write(Path file, String text) throws IOException {
        // Deleting first makes null mean that the file is absent, rather than left over from an
        // earlier start.
        Files.deleteIfExists(file);
        if (text != null) {
            Files.writeString(file, text);
        }
    }

    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** A stone roof {@code thickness} blocks thick, 4 blocks above the block of the eyes. */
    public void roof(int thickness) {
        fill(FEET_Y + 5, FEET_Y + 5 + thickness, class_2680.STONE);
    }

    /** Fills the layers from {@code fromY} up to, not including, {@code toY} round the player. */
    public void fill(int fromY, int toY, class_2680 state) {
        // Covers a 65 × 65 square, from -32 to 32 on x and z, round the player's column.
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                // toY is exclusive; fromY >= toY fills nothing.
                for (int y = fromY; y < toY; y++) {
                    world.setBlock(x, y, z, state);
                }
            }
        }
    }

    public class_1109 play(String path, class_3419 category) {
        class_1109 sound = new class_1109(class_3414.method_47908(class_2960.method_60655("minecraft", path)), category);
        client.method_1483().method_4873(sound);
        return sound;
    }

    /** The sources now open for sounds with {@code id}. */
    public List<class_4224> sources(String id) {
        List<class_4224> found = new ArrayList<>();
        client.method_1483().soundSystem().forEachSource((sound, source) -> {
            // id must match the string form exactly, namespace included.
            if (sound.method_4775().toString().equals(id)) {
                found.add(source);
            }
        });
        return found;
    }

    public class_4224 source(class_1113 sound) {
        // A one-element array lets the lambda set the result. It stays null when nothing matches;
        // if several sources match, the last one wins.
        class_4224[] found = new class_4224[1];
        client.method_1483().soundSystem().forEachSource((s, source) -> {
            // Matches by identity, so only the very instance passed to play() is found.
            if (s == sound) {
                found[0] = source;
            }
        });
        return found[0];
    }

    /** The source's position less the listener's. */
    public static float[] offset(class_4224 source) {
        // Six one-element arrays serve as out-parameters for the LWJGL getters.
        float[][] p = new float[6][1];
        AL10.alGetSource3f(source.id(), AL10.AL_POSITION, p[0], p[1], p[2]);
        AL10.alGetListener3f(AL10.AL_POSITION, p[3], p[4], p[5]);
        return new float[] {p[0][0] - p[3][0], p[1][0] - p[4][0], p[2][0] - p[5][0]};
    }

    /** Client ticks at 20 a second in real time. */
    public void tickFor(float seconds) throws InterruptedException {
        // A fractional tick count rounds up: 0.07 s gives 2 ticks. Each tick runs after its 50 ms
        // sleep.
        for (int i = 0; i < seconds * 20; i++) {
            Thread.sleep(50);
            client.method_1574();
        }
    }
}
