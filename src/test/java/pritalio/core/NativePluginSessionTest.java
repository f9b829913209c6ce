/*
 * Runs native plugins through NativePluginSession. install writes a plugin folder with
 * plugin.properties and a Python script, and open starts the plugin with callbacks that feed the
 * views and errors queues and count down closed. The sample plugin answers text and button
 * activations with new views. Scripted plugins cover a non-zero exit, a plugin that prints one
 * view and ends, and a command that cannot start.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Native plugins as the menu runs them: the sample from stubs/, and plugins that fail or finish. */
class NativePluginSessionTest {
  @TempDir Path home;
  private final LinkedBlockingQueue<NativePluginSession.View> views = new LinkedBlockingQueue<>();
  private final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<>();
  /**
   * Counts down when a session reports that its plugin finished; one count is enough because each
   * test watches a single finish.
   */
  private final CountDownLatch closed = new CountDownLatch(1);

  private PluginStore.Entry install(String id, String script) throws Exception {
    Path folder = Files.createDirectories(home.resolve("plugins").resolve(id));
    Files.writeString(folder.resolve("plugin.properties"), "name=" + id + "\ncommand=python3 plugin.py\n");
    Files.writeString(folder.resolve("plugin.py"), script);
    var config = new Config(home);
    // Reads the entry back through PluginStore, so the session opens it exactly as PluginStore
    // parsed it.
    return PluginStore.entries(config).stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
  }

  private NativePluginSession open(PluginStore.Entry entry) {
    return NativePluginSession.open(new Config(home), entry, views::add, errors::add, closed::countDown);
  }

  @Test void theSampleEchoesTextAndChangesItsView() throws Exception {
    var entry = install("sample", Files.readString(Path.of("stubs/sample-plugin/plugin.py")));
    // PluginStore lists its built-in XBOX_CLOUD entry first, ahead of installed plugins.
    assertEquals(PluginStore.XBOX_CLOUD, PluginStore.entries(new Config(home)).get(0).id());
    var session = open(entry);
    // This local shadows the home field; from here on it names the first view.
    var home = views.poll(10, TimeUnit.SECONDS);
    assertEquals("home", home.id());
    assertEquals("name", home.entries().get(0).textField().id());
    session.submitText("name", "Ada");
    assertEquals("Hello, Ada", views.poll(10, TimeUnit.SECONDS).entries().get(0).title());
    // The second entry's first button leads to the view whose id is more.
    session.activate(home.entries().get(1).buttons().get(0).id());
    assertEquals("more", views.poll(10, TimeUnit.SECONDS).id());
    session.close();
    // Gives the plugin time to exit, so any late error or close callback would have arrived.
    Thread.sleep(300);
    assertNull(errors.poll(), "closing is no error");
    // A close asked for by the caller does not count down closed, unlike the plugin in the next
    // test that ends by itself.
    assertEquals(1, closed.getCount());
  }

  @Test void aPluginThatFailsOrFinishesIsReported() throws Exception {
    open(install("broken", "import sys\nsys.exit('no config found')\n"));
    // The message joins the exit code with the text passed to sys.exit, which Python writes to
    // stderr.
    assertEquals("The plugin exited with code 1: no config found", errors.poll(10, TimeUnit.SECONDS));
    open(install("done", "import json\nprint(json.dumps({'view': {'id': 'v', 'title': 't', 'entries': []}}), flush=True)\n"));
    assertTrue(closed.await(10, TimeUnit.SECONDS));
    // A view that says nothing about closeButton still gets a close button.
    assertTrue(views.poll(1, TimeUnit.SECONDS).closeButton(), "a close button unless the view says no");
    var missing = new PluginStore.Entry("gone", "Gone", home, "no-such-program-here");
    // A command that cannot run makes open return null and report the reason through errors.
    assertNull(open(missing));
    assertTrue(errors.poll(1, TimeUnit.SECONDS).startsWith("The plugin couldn't start"));
  }
}
