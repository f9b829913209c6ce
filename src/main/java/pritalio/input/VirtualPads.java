package pritalio.input;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Controllers that reach WII-UU from outside its own window, each one a player of its own. */
public final class VirtualPads {
    private VirtualPads() {}

    /**
     * Controllers reported by a helper under keys of its own: each connected one takes a pad number
     * of the InputRouter under its name, and its text input goes there.
     */
    public static final class Controllers {
        private final InputRouter router;
        private final Map<String, Integer> pads = new ConcurrentHashMap<>();

        public Controllers(InputRouter router) {
            this.router = router;
        }

        public void connected(String key, String name) {
            disconnected(key);
            int pad = router.connect(name);
            if (pad >= 0) pads.put(key, pad);
        }

        public void disconnected(String key) {
            Integer pad = pads.remove(key);
            if (pad != null) router.disconnect(pad);
        }

        public void input(String key, String data) {
            Integer pad = pads.get(key);
            if (pad != null) router.input(pad, data);
        }
    }
}
