package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for the host (Minecraft): Channel, and the handle that runs work on one source. */
public class class_4235 {
    public static class class_4236 {
        private class_4224 source;

        class_4236(class_4224 source) {
            this.source = source;
        }

        /** Runs {@code action} on the source while it is open. */
        public void method_19735(Consumer<class_4224> action) {
            // Runs at once on the caller's thread; the game queues it on the sound thread.
            if (source != null) {
                action.accept(source);
            }
        }

        boolean isStopped() {
            return source == null || source.isStopped();
        }

        void close() {
            if (source != null) {
                source.method_19646();
                source = null;
            }
        }
    }
}
