// Stand-in for the Paper API: the sounds that Emporium plays. The stand-in has no speaker.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    BLOCK_NOTE_BLOCK_BASS,
    UI_BUTTON_CLICK,
    ITEM_BOOK_PAGE_TURN
}
