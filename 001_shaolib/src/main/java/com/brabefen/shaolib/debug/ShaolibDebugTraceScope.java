/*
 * Keeps a per-thread stack of labelled debug scopes. open() pushes an entry, current() reports the
 * innermost one, and close() removes it, so code inside a try-with-resources block can ask which
 * trace it runs under.
 */
package com.brabefen.shaolib.debug;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;

public final class ShaolibDebugTraceScope implements AutoCloseable {
    private static final ThreadLocal<Deque<Entry>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private final Entry entry;
    private boolean closed;

    private ShaolibDebugTraceScope(Entry entry) {
        this.entry = Objects.requireNonNull(entry, "entry");
        SCOPES.get().push(entry);
    }

    public static ShaolibDebugTraceScope open(String kind, String id) {
        return new ShaolibDebugTraceScope(new Entry(kind, id));
    }

    public static Optional<Entry> current() {
        Deque<Entry> scopes = SCOPES.get();
        return scopes.isEmpty() ? Optional.empty() : Optional.of(scopes.peek());
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;

        Deque<Entry> scopes = SCOPES.get();
        // Scopes closed out of order are removed by identity instead of popped.
        if (!scopes.isEmpty() && scopes.peek() == entry) {
            scopes.pop();
        } else {
            // Identity matters because Entry is a record: two scopes opened with the same kind and
            // id are equal but distinct, and only this scope's own entry must go.
            scopes.removeIf(candidate -> candidate == entry);
        }
        if (scopes.isEmpty()) {
            // Dropping the thread-local once the stack empties leaves nothing attached to the
            // thread; the next get() builds a fresh deque.
            SCOPES.remove();
        }
    }

    public record Entry(String kind, String id) {
        public Entry {
            kind = Objects.requireNonNull(kind, "kind");
            id = Objects.requireNonNull(id, "id");
        }

        /**
         * Example: kind "projectile" and id "42" give "projectile:42".
         */
        public String label() {
            return kind + ":" + id;
        }
    }
}
