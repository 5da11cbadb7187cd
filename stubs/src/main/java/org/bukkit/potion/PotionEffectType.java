// Stand-in for the Bukkit API (no registry here serves it): a kind of potion effect.
package org.bukkit.potion;

public abstract class PotionEffectType {

    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision") {
    };

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
