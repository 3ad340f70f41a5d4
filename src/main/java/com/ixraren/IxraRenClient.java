/*
 * Client entry point: loads the config, registers the transition cue's sound event, and exposes
 * the logger the other classes share.
 */
package com.ixraren;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IxraRenClient implements ClientModInitializer {
    public static final String MOD_ID = "ixraren";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        // Runs first, so the clamped file values replace the field defaults before any routing or
        // music callback reads them.
        EtherealConfig.load();
        MusicTransitions.register();
        LOGGER.info("Ethereal Echo loaded. Vanilla music will now drift across the world.");
    }
}
