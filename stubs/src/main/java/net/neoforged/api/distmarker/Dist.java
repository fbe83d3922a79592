// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: which side of the game this is.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

}
