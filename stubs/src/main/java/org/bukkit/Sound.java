// Stand-in for the Bukkit API type org.bukkit.Sound (only the members NexCore uses).
package org.bukkit;

/**
 * Only these sounds exist in this stub; Bukkit's Sound covers every game sound.
 */
public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
