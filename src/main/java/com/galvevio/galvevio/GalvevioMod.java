package com.galvevio.galvevio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Galvevio mod: its id and its log. */
public final class GalvevioMod {
    public static final String MODID = "galvevio";
    /**
     * Named by the mod id, so the mod's lines can be told apart in the game's log.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    private GalvevioMod() {
    }
}
