// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: typed config values under
// dotted sections, read from and written to a small TOML file ([section], key = value, # comments).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Reads every value from file. A missing file, key, unreadable or out-of-range value takes its
     * default, and then the file is written back whole with comments.
     */
    public void load(Path file) throws IOException {
        Map<String, String> read = new HashMap<>();
        if (Files.exists(file)) {
            String section = "";
            // Only [section] headers and key = value lines are read, and the text after = keeps
            // any trailing # comment, so such a value fails to parse and takes its default;
            // NeoForge reads full TOML.
            for (String raw : Files.readAllLines(file)) {
                String line = raw.strip();
                int eq = line.indexOf('=');
                if (line.startsWith("[")) {
                    section = line.substring(1, line.length() - 1).strip() + ".";
                } else if (!line.startsWith("#") && eq > 0) {
                    // Every double quote is dropped, so "x" and x read alike, unlike TOML, where
                    // an unquoted word is not a string.
                    read.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip().replace("\"", ""));
                }
            }
        }
        boolean complete = true;
        for (ConfigValue<?> value : values) {
            complete &= value.set(read.get(value.section.isEmpty() ? value.name : value.section + "." + value.name));
        }
        if (!complete) {
            StringBuilder out = new StringBuilder();
            values.stream().collect(Collectors.groupingBy(v -> v.section, TreeMap::new, Collectors.toList()))
                    .forEach((section, inSection) -> {
                        out.append(section.isEmpty() ? "" : "[" + section + "]\n");
                        inSection.forEach(v -> {
                            v.comment.forEach(c -> out.append("\t# ").append(c).append('\n'));
                            Object current = v.get();
                            out.append('\t').append(v.name).append(" = ")
                                    .append(current instanceof Enum<?> e ? "\"" + e.name() + "\"" : current).append("\n\n");
                        });
                    });
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        }
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /**
         * Comment lines written above the next defined value.
         */
        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        /**
         * The key names the value on a config screen; the stand-in has none.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, name, defaultValue, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException(text);
            }));
        }

        /**
         * NeoForge also writes the allowed range as a comment in the file; this stub writes only
         * the builder's comment lines.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, name, defaultValue, checked(Integer::valueOf, v -> v >= min && v <= max)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, name, defaultValue, checked(Double::valueOf, v -> v >= min && v <= max)));
        }

        /**
         * NeoForge also writes the allowed names as a comment in the file; this stub does not.
         */
        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(this, name, defaultValue, text -> Enum.valueOf(defaultValue.getDeclaringClass(), text)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = List.of();
            return value;
        }

        private static <T> Function<String, T> checked(Function<String, T> parse, Predicate<T> valid) {
            return text -> {
                T value = parse.apply(text);
                if (!valid.test(value)) {
                    throw new IllegalArgumentException(text);
                }
                return value;
            };
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String section;
        private final String name;
        private final List<String> comment;
        private final T defaultValue;
        /** Parses a file value; throws IllegalArgumentException when it is not allowed. */
        private final Function<String, T> parser;
        private volatile T value;

        private ConfigValue(Builder builder, String name, T defaultValue, Function<String, T> parser) {
            this.section = String.join(".", builder.path);
            this.name = name;
            this.comment = builder.comment;
            this.defaultValue = defaultValue;
            this.parser = parser;
        }

        /**
         * Throws until the config has loaded, as SERVER values exist only once the server starts.
         */
        @Override
        public T get() {
            T current = value;
            if (current == null) {
                throw new IllegalStateException("Config value " + name + " read before its config loaded");
            }
            return current;
        }

        /** Sets the value from file text (null: absent); false when the default had to be used. */
        private boolean set(String text) {
            try {
                value = parser.apply(text == null ? "" : text);
                return true;
            } catch (IllegalArgumentException e) {
                value = defaultValue;
                return false;
            }
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        private BooleanValue(Builder builder, String name, Boolean defaultValue, Function<String, Boolean> parser) {
            super(builder, name, defaultValue, parser);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private IntValue(Builder builder, String name, Integer defaultValue, Function<String, Integer> parser) {
            super(builder, name, defaultValue, parser);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private DoubleValue(Builder builder, String name, Double defaultValue, Function<String, Double> parser) {
            super(builder, name, defaultValue, parser);
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private EnumValue(Builder builder, String name, E defaultValue, Function<String, E> parser) {
            super(builder, name, defaultValue, parser);
        }
    }
}
