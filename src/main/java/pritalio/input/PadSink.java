package pritalio.input;

/**
 * Anything that can receive a gamepad's state.
 */
public interface PadSink {
    void button(int pad, PadButton b, boolean down);

    void stick(int pad, int stickIndex, float nx, float ny);

    void releaseAll(int pad);
}
