/*
 * Plays feedback sounds for shop actions. Each public method passes a config key and a default
 * Sound to play, which resolves the sound from config and plays it at the player's location using
 * the configured volume and pitch.
 */
package com.bridalia.util;

import com.bridalia.config.ConfigManager;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SoundUtil {

    private SoundUtil() {}

    public static void purchase(Player player, ConfigManager config) {
        play(player, config, "purchase", Sound.ENTITY_PLAYER_LEVELUP);
    }

    public static void sell(Player player, ConfigManager config) {
        play(player, config, "sell", Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public static void error(Player player, ConfigManager config) {
        play(player, config, "error", Sound.BLOCK_NOTE_BLOCK_BASS);
    }

    public static void click(Player player, ConfigManager config) {
        play(player, config, "click", Sound.UI_BUTTON_CLICK);
    }

    public static void page(Player player, ConfigManager config) {
        play(player, config, "page", Sound.ITEM_BOOK_PAGE_TURN);
    }

    /**
     * Exceptions from the config lookup or from playback are swallowed, so a sound problem does
     * not interrupt the calling action.
     */
    private static void play(Player player, ConfigManager config, String key, Sound fallback) {
        try {
            Sound sound = config.sound(key, fallback);
            player.playSound(player.getLocation(), sound, config.soundVolume(), config.soundPitch());
        } catch (Exception ignored) {
        }
    }
}
