/*
 * Starts one host world whose data pack already holds munition JSON files and whose server TOML
 * sets one value, then checks what MunitionConfigManager, MunitionPropertyTypes and
 * ShaolibMunitionsConfigs report. Good files override defaults, and three malformed files are
 * expected to fall back to their type's defaults. The per-class lifecycle lets start and stop be
 * instance methods, so all tests share one Host. State changes therefore carry across tests: the
 * he_shell file is rewritten to 6.0 and reloaded. everyRegisteredTypeHasItsDefaults skips the two
 * overridden ids, so it holds whatever he_shell's value is by then.
 */
package com.brabefen.shaolib.munitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.munitions.config.MunitionConfigManager;
import com.brabefen.shaolib.munitions.config.MunitionPropertyEntry;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyTypes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Munition properties from a world data pack and the server config, synced to the client. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MunitionPropertiesJobsTest {
    /**
     * Temp world folder, kept so the server config file can be read back after startup.
     */
    private Path world;
    /**
     * Munitions folder inside the test data pack; write puts every JSON file here.
     */
    private Path pack;
    private Host host;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        this.world = world;
        // The path nests the data pack under the world's datapacks folder, then the
        // shaolib_munitions namespace and the munitions folder that the manager loads.
        pack = Files.createDirectories(world.resolve("datapacks/test/data/shaolib_munitions/shaolib_munitions/munitions"));
        // Valid overrides: 9.5 and 3.25 differ from the defaults, so the first test can tell the
        // pack was read.
        write("he_shell", "{\"effects\": {\"explosion\": {\"explosive_power\": 9.5}}}");
        write("normal_he_shell", "{\"effects\": {\"explosion\": {\"explosive_power\": 3.25}}}");
        // Each of these three files is broken in a different way: a string where a number belongs,
        // cut-off JSON, and a top-level array instead of an object.
        write("smoke_shell", "{\"effects\": {\"explosion\": {\"explosive_power\": \"loud\"}}}");
        write("shrapnel_shell", "{\"ballistics\": ");
        write("ap_shell", "[1]");
        // No registered type has this id; the key-set check in everyRegisteredTypeHasItsDefaults
        // requires that it adds no entry.
        write("unknown", "{}");
        Files.createDirectories(world.resolve("serverconfig"));
        // Only bodyImpulseMultiplier is given; every other key must come from defaults and be
        // written back into this same file.
        Files.writeString(world.resolve("serverconfig/shaolib_munitions-server.toml"), "[projectileHit]\n\tbodyImpulseMultiplier = 0.5\n");
        // The host starts only after all files exist, so its first load already sees them.
        host = Host.start(world);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @Test
    void dataPackOverridesDefaultsSkipsBadFilesAndReloads() throws IOException {
        assertEquals(9.5f, MunitionConfigManager.properties(HEShellProperties.TYPE).effects().explosion().power());
        assertEquals(3.25f, MunitionConfigManager.properties(DualCannonShellProperties.NORMAL_HE_SHELL_TYPE).effects().explosion().power());
        for (String skipped : List.of("smoke_shell", "shrapnel_shell", "ap_shell")) {
            // orElseThrow fails the test if one of the skipped ids is not a registered type.
            MunitionPropertyType<?> type = MunitionPropertyTypes.get(ShaolibMunitions.id(skipped)).orElseThrow();
            assertEquals(type.fallback(), MunitionConfigManager.properties(type));
        }
        // Overwrites the file and issues /reload; the new value 6.0 then stays in effect for the
        // other tests on the shared host.
        write("he_shell", "{\"effects\": {\"explosion\": {\"explosive_power\": 6.0}}}");
        host.command("/reload");
        assertEquals(6.0f, MunitionConfigManager.properties(HEShellProperties.TYPE).effects().explosion().power());
    }

    @Test
    void everyRegisteredTypeHasItsDefaults() {
        // toMap throws on a duplicate id, so this also checks that the snapshot has one entry per
        // id.
        Map<Object, Object> map = MunitionConfigManager.snapshot().stream()
                .collect(Collectors.toMap(MunitionPropertyEntry::id, MunitionPropertyEntry::properties));
        Set<Object> overridden = Set.of(HEShellProperties.TYPE.id(), DualCannonShellProperties.NORMAL_HE_SHELL_TYPE.id());
        // Exactly 24 registered types, and the snapshot must hold each of them and nothing else.
        assertEquals(24, MunitionPropertyTypes.all().size());
        assertEquals(MunitionPropertyTypes.all().stream().map(MunitionPropertyType::id).collect(Collectors.toSet()), map.keySet());
        MunitionPropertyTypes.all().stream().filter(type -> !overridden.contains(type.id()))
                .forEach(type -> assertEquals(type.fallback(), map.get(type.id()), type.id().toString()));
    }

    @Test
    void clientReceivesPropertiesAtLoginAndAfterReload() {
        // "login" does not start with "/", so the first pass checks the login sync without sending
        // a command, and the second pass sends /reload first.
        for (String step : List.of("login", "/reload")) {
            if (step.startsWith("/")) {
                host.command(step);
            }
            // The same lookup is read before and after one tick; after the tick it must return a
            // different but equal object, meaning the synced copy has replaced the server's
            // instance.
            HEShellProperties server = MunitionConfigManager.properties(HEShellProperties.TYPE);
            host.tick(1);
            HEShellProperties client = MunitionConfigManager.properties(HEShellProperties.TYPE);
            assertNotSame(server, client, step);
            assertEquals(server, client, step);
        }
    }

    @Test
    void serverConfigFileIsWrittenWithDefaultsAndRead() throws IOException {
        // 0.5 comes from the file written in start, not from the default.
        assertEquals(0.5, ShaolibMunitionsConfigs.SERVER.projectileHit.bodyImpulseMultiplier());
        // 64 is absent from the written file, so it is the default value.
        assertEquals(64, ShaolibMunitionsConfigs.SERVER.impactSweep.availability.maxPrefetchChunksPerTick());
        String file = Files.readString(world.resolve("serverconfig/shaolib_munitions-server.toml"));
        assertTrue(file.contains("bodyImpulseMultiplier = 0.5") && file.contains("maxPrefetchChunksPerTick = 64")
                && file.contains("dirtyCacheResolution = \"NARROW_ON_HIT\"") && file.contains("impactSweepVerbose = false"), file);
    }

    /**
     * Overwrites any earlier file of the same name, which the reload test relies on.
     */
    private void write(String name, String json) throws IOException {
        Files.writeString(pack.resolve(name + ".json"), json);
    }
}
