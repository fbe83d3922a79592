/*
 * Checks that parsing a JSON object into HE shell properties takes the values it names and keeps
 * the fallback's values for the keys it leaves out. It also checks that the parsed result comes
 * back equal after a round trip through the clientbound properties payload's stream codec.
 */
package com.brabefen.shaolib.munitions.config.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.shaolib.munitions.config.MunitionPropertyEntry;
import com.brabefen.shaolib.munitions.network.ClientboundMunitionPropertiesPayload;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class MunitionPropertySyncTest {
    @Test
    void jsonOverridesOnlyGivenKeysAndSyncsUnchanged() {
        HEShellProperties fallback = HEShellProperties.TYPE.fallback();
        JsonObject json = JsonParser.parseString("""
                {"ballistics": {"gravity": -0.08},
                 "effects": {"trail_smoke": false, "explosion": {"explosive_power": 6.5}}}
                """).getAsJsonObject();

        // The fallback is the base for parsing. Each override asserted below is paired with a
        // neighbouring field the JSON leaves out, which must equal the fallback's value.
        HEShellProperties parsed = HEShellProperties.TYPE.parse(json, fallback);

        assertEquals(-0.08, parsed.ballistics().gravity());
        assertEquals(fallback.ballistics().drag(), parsed.ballistics().drag());
        assertEquals(false, parsed.effects().trailSmoke());
        assertEquals(fallback.effects().flybySound(), parsed.effects().flybySound());
        // The JSON holds 6.5, which is exact in binary, so the comparison needs no tolerance.
        assertEquals(6.5f, parsed.effects().explosion().power());
        assertEquals(fallback.effects().explosion().kind(), parsed.effects().explosion().kind());
        assertEquals(fallback.runtime(), parsed.runtime());

        // The buffer gets null for its registry access, so this round trip passes only if the
        // codec reads no registries from the buffer.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        ClientboundMunitionPropertiesPayload.STREAM_CODEC.encode(buffer,
                new ClientboundMunitionPropertiesPayload(List.of(new MunitionPropertyEntry(HEShellProperties.TYPE.id(), parsed))));
        ClientboundMunitionPropertiesPayload decoded = ClientboundMunitionPropertiesPayload.STREAM_CODEC.decode(buffer);

        // This compares with equals, so it passes only if the entry and the properties it holds
        // define equality by value.
        assertEquals(List.of(new MunitionPropertyEntry(HEShellProperties.TYPE.id(), parsed)), decoded.properties());
    }
}
