/*
 * Starts with a deliberately bad ixraren-sky.properties, then checks both the static SkyConfig
 * values and the file written back.
 */
package com.ixraren.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixraren.TestHost;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class SkyConfigTest {
    @Test
    void valuesAreClampedAndWrittenBackWithEveryOption() throws Exception {
        TestHost.start("overworld", false, null, "startHeight=20\nrestHeight=50\ndescendSeconds=-4\nstartGain=loud\n"
                + "startSpread=\ndepthStartBlocks=64\ndepthFullBlocks=10\noccluson=true\n");

        // restHeight 50 is held down to startHeight 20, and descendSeconds -4 is raised to 0.
        assertEquals(20, SkyConfig.startHeight);
        assertEquals(20, SkyConfig.restHeight);
        assertEquals(0, SkyConfig.descendSeconds);
        // The non-numeric startGain and the blank startSpread fall back to their defaults, 0.55
        // and 0.08.
        assertEquals(0.55f, SkyConfig.startGain);
        assertEquals(0.08f, SkyConfig.startSpread);
        // depthFullBlocks 10 lies below depthStartBlocks 64, so it is raised to 65, one block
        // above the start.
        assertEquals(65, SkyConfig.depthFullBlocks);

        Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(FabricLoader.getInstance().getConfigDir().resolve("ixraren-sky.properties"))) {
            written.load(reader);
        }
        // Every option is written back with its clamped value in float form, 31 keys in all,
        // including the default skylessDimensions list.
        assertEquals(31, written.size());
        assertEquals("20.0", written.getProperty("restHeight"));
        assertEquals("65.0", written.getProperty("depthFullBlocks"));
        assertEquals("minecraft:the_nether", written.getProperty("skylessDimensions"));
    }
}
