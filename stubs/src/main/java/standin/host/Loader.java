// Part of the stand-in host: the mod loader. Finds each mod by its META-INF/neoforge.mods.toml,
// constructs its @Mod class with its own mod bus, and loads the SERVER configs for a world.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Loader {
    /** System property that makes ModList report the optional "synaxis" mod as loaded. */
    public static final String SYNAXIS_PROPERTY = "host.synaxis";
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final Set<String> IDS = new LinkedHashSet<>();
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static ModContainer active;

    private Loader() {
    }

    /**
     * Constructs every mod on the class path once, each after the mods it depends on, then posts
     * the registry and payload events; later calls return the same containers. Each container's
     * getEventBus() is that mod's bus. A mod without a @Mod class (the game, the loader) gets a
     * container only.
     */
    public static synchronized List<ModContainer> loadMods() {
        if (!IDS.isEmpty()) {
            return List.copyOf(MODS);
        }
        Map<String, List<String>> dependencies = new HashMap<>();
        Map<String, String> classes = new HashMap<>();
        try {
            for (ModFile file : ModFile.onClassPath()) {
                IDS.addAll(file.modIds());
                dependencies.putAll(file.dependencies());
                findModClasses(file.root(), classes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> pending = new ArrayList<>(IDS);
        while (!pending.isEmpty()) {
            String modId = pending.stream()
                    .filter(id -> dependencies.getOrDefault(id, List.of()).stream().noneMatch(d -> !d.equals(id) && pending.contains(d)))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Mods depend on each other: " + pending));
            construct(modId, classes.get(modId));
            pending.remove(modId);
        }
        RegisterEvent.postAll(MODS.stream().map(ModContainer::getEventBus).toArray(IEventBus[]::new));
        postModBusEvent(new RegisterPayloadHandlersEvent());
        return List.copyOf(MODS);
    }

    /**
     * Posts the event on each mod's bus in load order and returns it.
     */
    public static <T extends Event> T postModBusEvent(T event) {
        for (ModContainer mod : MODS) {
            mod.getEventBus().post(event);
        }
        return event;
    }

    /**
     * Loads each mod's SERVER config from world/serverconfig/modid-server.toml, writing defaults
     * where the file or a key is missing. Call when the server starts.
     */
    public static void loadServerConfigs(Path world) throws IOException {
        for (ModContainer mod : MODS) {
            ModConfigSpec spec = mod.getConfig(ModConfig.Type.SERVER);
            if (spec != null) {
                spec.load(world.resolve("serverconfig").resolve(mod.getModId() + "-server.toml"));
            }
        }
    }

    /**
     * True for a mod found on the class path, and for "synaxis" when -Dhost.synaxis=true.
     */
    public static synchronized boolean isLoaded(String modId) {
        return IDS.contains(modId) || modId.equals("synaxis") && Boolean.getBoolean(SYNAXIS_PROPERTY);
    }

    /**
     * The mod whose constructor is running, or null.
     */
    public static synchronized ModContainer activeContainer() {
        return active;
    }

    private static void construct(String modId, String className) {
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, bus);
        MODS.add(container);
        if (className == null) {
            return;
        }
        active = container;
        try {
            Constructor<?> constructor = Class.forName(className).getConstructors()[0];
            Object[] args = Stream.of(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? bus : type == ModContainer.class ? container : type == Dist.class ? FMLEnvironment.dist : null)
                    .toArray();
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e);
        } finally {
            active = null;
        }
    }

    /** Adds mod id to class name for each class under root carrying @Mod, read without loading it. */
    private static void findModClasses(Path root, Map<String, String> classes) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(path)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !descriptor.equals(MOD_DESCRIPTOR) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                classes.put((String) value, name);
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
    }
}
