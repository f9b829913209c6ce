package pritalio.net;

/** The web server that turns a phone into a GamePad. */
public final class GamepadServer {
  private GamepadServer() {
  }

  /**
   * What the phone shows while the TV runs something other than the menu: a title, a progress
   * percentage, a message, a step of the running scene (negative while waiting), a mood for the
   * mascot, an image or null, whether the phone's buttons are busy, the id that a skip request
   * names, and whether it may be skipped.
   */
  public record Idle(String title, int percent, String message, int step, String mood, String image,
      boolean busy, String requestId, boolean skippable) {
  }
}
