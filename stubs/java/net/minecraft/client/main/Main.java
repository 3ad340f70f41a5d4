package net.minecraft.client.main;

import com.ixraren.occlusion.OcclusionModel;
import com.ixraren.occlusion.SkyOcclusion;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.launch.Launch;
import net.minecraft.class_1109;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTSourceRadius;

/**
 * Stand-in for the host (Minecraft): the example. It starts the client through the loader
 * stand-in, builds a small world round the player, plays the named sounds one after another in
 * real time and prints what OpenAL reports for each playing source.
 *
 * <pre>
 * --roof N         a stone roof N blocks thick, 4 blocks above the block of the player's eyes
 * --water N        water N blocks deep counting up from the block of the player's eyes
 * --dimension ID   the dimension's id (minecraft:overworld)
 * --ceiling        the dimension has a ceiling
 * --seconds S      how long each sound plays (5)
 * ID...            sounds: music.* plays as music, music_disc.* as a disc, others as ambient
 * </pre>
 * With neither roof nor water the player stands under open sky.
 */
public final class Main {
    private static final int FEET_Y = 64;

    private Main() {
    }

    /**
     * Takes only the options listed above and opens no window.
     */
    public static void main(String[] args) throws InterruptedException {
        int roof = 0;
        int water = 0;
        String dimension = "minecraft:overworld";
        boolean ceiling = false;
        float seconds = 5;
        List<String> sounds = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--roof" -> roof = Integer.parseInt(args[++i]);
                case "--water" -> water = Integer.parseInt(args[++i]);
                case "--dimension" -> dimension = args[++i];
                case "--ceiling" -> ceiling = true;
                case "--seconds" -> seconds = Float.parseFloat(args[++i]);
                default -> sounds.add(args[i]);
            }
        }

        Launch.initializeClient();
        class_310 client = new class_310();
        class_638 world = new class_638(id(dimension), ceiling);
        // The eyes are in block FEET_Y + 1.
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                for (int y = 0; y < roof; y++) {
                    world.setBlock(x, FEET_Y + 5 + y, z, class_2680.STONE);
                }
                for (int y = FEET_Y; y < FEET_Y + 1 + water; y++) {
                    world.setBlock(x, y, z, class_2680.WATER);
                }
            }
        }
        client.field_1687 = world;
        client.field_1724 = new class_746(world, 0.5, FEET_Y, 0.5);
        System.out.printf("World %s (ceiling %s): stone roof %d thick, water %d deep%n", dimension, ceiling, roof, water);

        for (String name : sounds) {
            class_2960 id = id(name);
            String path = id.toString().substring(id.toString().indexOf(':') + 1);
            class_3419 category = path.startsWith("music_disc.") ? class_3419.field_15247
                    : path.startsWith("music.") ? class_3419.field_15253 : class_3419.field_15256;
            class_1109 sound = new class_1109(class_3414.method_47908(id), category);
            System.out.println("== play " + sound);
            client.method_1483().method_4873(sound);
            for (int tick = 1; tick <= seconds * 20; tick++) {
                Thread.sleep(50);
                client.method_1574();
                if (tick % 5 == 0) {
                    print(client, tick / 20.0f);
                }
            }
            client.method_1483().stop(sound);
            client.method_1574();
        }
        client.method_1483().close();
    }

    private static class_2960 id(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", text)
                : class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }

    private static void print(class_310 client, float time) {
        float[] lx = new float[1];
        float[] ly = new float[1];
        float[] lz = new float[1];
        AL10.alGetListener3f(AL10.AL_POSITION, lx, ly, lz);
        OcclusionModel.Params occlusion = SkyOcclusion.current();
        System.out.printf("%5.2fs occlusion dryGain %.2f dryHf %.2f wetGain %.2f wetHf %.2f decay x%.2f%n", time,
                occlusion.dryGain(), occlusion.dryHf(), occlusion.wetGain(), occlusion.wetHf(), occlusion.decayScale());
        client.method_1483().soundSystem().forEachSource((sound, source) -> {
            int id = source.id();
            float[] x = new float[1];
            float[] y = new float[1];
            float[] z = new float[1];
            AL10.alGetSource3f(id, AL10.AL_POSITION, x, y, z);
            boolean relative = AL10.alGetSourcei(id, AL10.AL_SOURCE_RELATIVE) == AL10.AL_TRUE;
            if (!relative) {
                x[0] -= lx[0];
                y[0] -= ly[0];
                z[0] -= lz[0];
            }
            boolean playing = AL10.alGetSourcei(id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
            System.out.printf("       source %d %-34s %s at listener %+6.1f %+6.1f %+6.1f radius %5.1f%s%n", id, sound,
                    playing ? "playing" : "stopped", x[0], y[0], z[0], AL10.alGetSourcef(id, EXTSourceRadius.AL_SOURCE_RADIUS),
                    relative ? " (listener-relative)" : "");
        });
    }
}
