/*
 * On Windows, keeps the frame stream apart from what the core prints: the C runtime's descriptor 1
 * is duplicated for the frames and put in binary mode, then descriptor 1 is pointed at stderr.
 * Frames are written through the C runtime's _write on the duplicate.
 */
package pritalio.choccy;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

final class WindowsFrameOutput {
  /** The C runtime's flag for a descriptor that translates no line ends. */
  private static final int O_BINARY = 0x8000;

  private WindowsFrameOutput() {}

  static OutputStream open() throws IOException {
    try {
      return open(Linker.nativeLinker());
    } catch (IOException | RuntimeException e) {
      throw e;
    } catch (Throwable t) {
      throw new IOException("frames can't be kept apart from stdout: " + t, t);
    }
  }

  private static OutputStream open(Linker linker) throws Throwable {
    var crt = SymbolLookup.libraryLookup("ucrtbase", Arena.global());
    var intInt = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
    var intIntInt = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
    MethodHandle dup = linker.downcallHandle(crt.find("_dup").orElseThrow(), intInt);
    MethodHandle dup2 = linker.downcallHandle(crt.find("_dup2").orElseThrow(), intIntInt);
    MethodHandle setMode = linker.downcallHandle(crt.find("_setmode").orElseThrow(), intIntInt);
    MethodHandle write = linker.downcallHandle(crt.find("_write").orElseThrow(),
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
    int fd = (int)dup.invokeExact(1);
    if (fd < 0) throw new IOException("stdout can't be duplicated");
    if ((int)setMode.invokeExact(fd, O_BINARY) < 0 || (int)dup2.invokeExact(2, 1) < 0)
      throw new IOException("stdout can't be set apart");
    var buffer = Arena.ofAuto().allocate(65536);
    return new OutputStream() {
      @Override public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
      }

      @Override public synchronized void write(byte[] data, int off, int len) throws IOException {
        while (len > 0) {
          int chunk = (int)Math.min(len, buffer.byteSize());
          MemorySegment.copy(data, off, buffer, ValueLayout.JAVA_BYTE, 0, chunk);
          int written;
          try {
            written = (int)write.invokeExact(fd, buffer, chunk);
          } catch (Throwable t) {
            throw new IOException(t);
          }
          if (written <= 0) throw new IOException("frame pipe closed");
          off += written;
          len -= written;
        }
      }
    };
  }
}
