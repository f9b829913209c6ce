/*
 * Creates a hidden OpenGL 3.3 core context through WGL on Windows or EGL on Linux, gives a native
 * core callbacks for looking up GL functions and for the offscreen framebuffer it draws into, and
 * copies finished frames into Java int arrays. The constructor opens the context and builds the
 * two upcall stubs. register then checks the core's table and writes those stubs into it, start
 * builds the framebuffer and calls the core's reset, read copies pixels out each frame, and stop
 * calls the core's destroy. The arena passed in owns every native allocation and stub, so it must
 * outlive all of these calls.
 */
package pritalio.choccy;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Locale;

import static java.lang.foreign.FunctionDescriptor.of;
import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BOOLEAN;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_CHAR;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;
import static java.lang.invoke.MethodType.methodType;

final class OpenGl {
    /**
     * The value register requires in the core's table; it also serves as two of the values in the
     * EGL context attribute list.
     */
    private static final int CORE_CONTEXT = 3;
    private static final int FRAMEBUFFER = 0x8D40;
    private static final int READ_FRAMEBUFFER = 0x8CA8;
    private static final int RENDERBUFFER = 0x8D41;
    private static final int COLOR = 0x8CE0;
    private static final int DEPTH_STENCIL = 0x821A;
    private static final int PACK_BUFFER = 0x88EB;

    private final Arena arena;
    private final Linker linker = Linker.nativeLinker();
    private final SymbolLookup library;
    private final MethodHandle lookup;
    private final MemorySegment procStub;
    private final MemorySegment framebufferStub;
    /**
     * One native int shared by every call that returns a value through a pointer, so each result
     * must be read before the next such call.
     */
    private final MemorySegment scratch;
    private MethodHandle reset;
    private MethodHandle destroy;
    private MethodHandle bindFramebuffer;
    private MethodHandle bindBuffer;
    private MethodHandle getInteger;
    private MethodHandle pixelStore;
    private MethodHandle readPixels;
    private boolean bottomLeft;
    private int framebuffer;
    private int width;
    private int height;
    /**
     * Stays NULL until start sizes it to width * height * 4 bytes, and read fills it from the GL
     * framebuffer.
     */
    private MemorySegment pixels = MemorySegment.NULL;

    OpenGl(Arena arena) throws Throwable {
        this.arena = arena;
        // Allocated before the platform setup because openLinux already uses it to receive the
        // config count.
        scratch = arena.allocate(JAVA_INT);
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // library and lookup are assigned before the platform setup runs, because openWindows and
        // openLinux resolve functions through them.
        if (os.contains("win")) {
            library = SymbolLookup.libraryLookup("opengl32.dll", arena);
            lookup = symbol(library, "wglGetProcAddress", of(ADDRESS, ADDRESS));
            openWindows();
        } else if (os.contains("linux")) {
            library = SymbolLookup.libraryLookup("libEGL.so.1", arena);
            lookup = symbol(library, "eglGetProcAddress", of(ADDRESS, ADDRESS));
            openLinux();
        } else {
            throw new IllegalStateException("Choccy Milk's N64 OpenGL mode is available on Windows and Linux.");
        }
        // Both stubs are bound to this instance, so native callers reach this object's proc and
        // framebuffer, and the stubs last as long as the arena.
        var handles = MethodHandles.lookup();
        procStub = linker.upcallStub(handles.bind(this, "proc",
                methodType(MemorySegment.class, MemorySegment.class)), of(ADDRESS, ADDRESS), arena);
        framebufferStub = linker.upcallStub(handles.bind(this, "framebuffer",
                methodType(long.class)), of(JAVA_LONG), arena);
    }

    private MethodHandle symbol(SymbolLookup lookup, String name, FunctionDescriptor descriptor) {
        return linker.downcallHandle(lookup.find(name).orElseThrow(
                () -> new IllegalStateException("Missing OpenGL function " + name)), descriptor);
    }

    /**
     * Resolves a NUL-terminated name through the platform lookup function and falls back to the
     * library's exports. It returns NULL when neither source knows the name.
     */
    private MemorySegment address(MemorySegment name) throws Throwable {
        var address = (MemorySegment) lookup.invokeExact(name);
        // Values from -1 to 3 signal failure; fall back to the library's own exports.
        if (address.address() <= 3 && address.address() >= -1) {
            // The name must end within its first 256 bytes to be read back as a string here.
            return library.find(name.reinterpret(256).getString(0)).orElse(MemorySegment.NULL);
        }
        return address;
    }

    /**
     * Upcall target for the core's function lookups. Any failure becomes NULL instead of an
     * exception, because an exception escaping an upcall would end the JVM.
     */
    private MemorySegment proc(MemorySegment name) {
        try {
            return address(name);
        } catch (Throwable ignored) {
            return MemorySegment.NULL;
        }
    }

    /**
     * Unlike proc, a missing function is an error here. The name's memory is freed when the
     * confined arena closes, after the address has been read.
     */
    private MethodHandle function(String name, FunctionDescriptor descriptor) throws Throwable {
        try (var names = Arena.ofConfined()) {
            var address = address(names.allocateFrom(name));
            if (address.address() == 0) throw new IllegalStateException("Missing OpenGL function " + name);
            return linker.downcallHandle(address, descriptor);
        }
    }

    /**
     * Gets and initializes a display, binds an API, chooses one config, then makes a core context
     * current on a pbuffer surface. Any step that fails throws IllegalStateException.
     */
    private void openLinux() throws Throwable {
        var initialize = symbol(library, "eglInitialize", of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        var getDisplay = symbol(library, "eglGetDisplay", of(ADDRESS, ADDRESS));
        var display = MemorySegment.NULL;
        // eglGetPlatformDisplay is optional. When it is absent, returns NULL, or gives a display
        // that fails to initialize, the code falls back to eglGetDisplay with a NULL native
        // display.
        var platformDisplay = library.find("eglGetPlatformDisplay");
        if (platformDisplay.isPresent()) {
            var function = linker.downcallHandle(platformDisplay.get(),
                    of(ADDRESS, JAVA_INT, ADDRESS, ADDRESS));
            display = (MemorySegment) function.invokeExact(0x31DD, MemorySegment.NULL,
                    MemorySegment.NULL);
        }
        if (display.address() == 0 || (int) initialize.invokeExact(display,
                MemorySegment.NULL, MemorySegment.NULL) == 0) {
            display = (MemorySegment) getDisplay.invokeExact(MemorySegment.NULL);
            if (display.address() == 0 || (int) initialize.invokeExact(display,
                    MemorySegment.NULL, MemorySegment.NULL) == 0) {
                throw new IllegalStateException("Could not initialize EGL. Check the graphics driver.");
            }
        }
        if ((int) symbol(library, "eglBindAPI", of(JAVA_INT, JAVA_INT)).invokeExact(0x30A2) == 0) {
            throw new IllegalStateException("EGL does not expose desktop OpenGL.");
        }
        var chooseConfig = symbol(library, "eglChooseConfig", of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS));
        var createSurface = symbol(library, "eglCreatePbufferSurface", of(ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        var createContext = symbol(library, "eglCreateContext", of(ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        var makeCurrent = symbol(library, "eglMakeCurrent", of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        var configs = arena.allocate(ADDRESS);
        var attributes = ints(0x3033, 1, 0x3040, 8, 0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038);
        // chooseConfig stores the number of matching configs in scratch. A successful call with
        // zero matches still counts as failure, because configs would then hold nothing.
        if ((int) chooseConfig.invokeExact(display, attributes, configs, 1, scratch) == 0
                || scratch.get(JAVA_INT, 0) == 0) {
            throw new IllegalStateException("No EGL OpenGL configuration was found.");
        }
        var configuration = configs.get(ADDRESS, 0);
        var surface = (MemorySegment) createSurface.invokeExact(display, configuration,
                ints(0x3057, 1, 0x3056, 1, 0x3038));
        var context = (MemorySegment) createContext.invokeExact(display, configuration,
                MemorySegment.NULL, ints(0x3098, CORE_CONTEXT, 0x30FB,
                        CORE_CONTEXT, 0x30FD, 1, 0x3038));
        if (surface.address() == 0 || context.address() == 0 || (int) makeCurrent.invokeExact(display, surface,
                surface, context) == 0) {
            throw new IllegalStateException("Could not create an OpenGL 3.3 core context.");
        }
    }

    /**
     * Uses a 1x1 popup window of the predefined STATIC class, so no window class needs
     * registering. It gives the window's device context a pixel format and uses a temporary legacy
     * context only to reach wglCreateContextAttribsARB.
     */
    private void openWindows() throws Throwable {
        var user = SymbolLookup.libraryLookup("user32.dll", arena);
        var gdi = SymbolLookup.libraryLookup("gdi32.dll", arena);
        final int popupStyle = 0x80000000;
        var createWindow = symbol(user, "CreateWindowExW", of(ADDRESS, JAVA_INT, ADDRESS, ADDRESS,
                JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        var getDc = symbol(user, "GetDC", of(ADDRESS, ADDRESS));
        var className = arena.allocateFrom(JAVA_CHAR, 'S', 'T', 'A', 'T', 'I', 'C', '\0');
        var window = (MemorySegment) createWindow.invokeExact(0, className, MemorySegment.NULL,
                popupStyle, 0, 0, 1, 1, MemorySegment.NULL, MemorySegment.NULL,
                MemorySegment.NULL, MemorySegment.NULL);
        if (window.address() == 0) throw new IllegalStateException("Could not create the hidden OpenGL window.");
        var dc = (MemorySegment) getDc.invokeExact(window);
        if (dc.address() == 0) throw new IllegalStateException("Could not get the OpenGL window's device context.");
        // PIXELFORMATDESCRIPTOR: RGBA, 32-bit color, 24-bit depth, 8-bit stencil.
        var format = arena.allocate(40, 4);
        format.set(JAVA_SHORT, 0, (short) 40);
        format.set(JAVA_SHORT, 2, (short) 1);
        format.set(JAVA_INT, 4, 0x24);
        format.set(JAVA_BYTE, 9, (byte) 32);
        format.set(JAVA_BYTE, 23, (byte) 24);
        format.set(JAVA_BYTE, 24, (byte) 8);
        var choose = symbol(gdi, "ChoosePixelFormat", of(JAVA_INT, ADDRESS, ADDRESS));
        var set = symbol(gdi, "SetPixelFormat", of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS));
        int pixelFormat = (int) choose.invokeExact(dc, format);
        if (pixelFormat == 0 || (int) set.invokeExact(dc, pixelFormat, format) == 0) {
            throw new IllegalStateException("Could not set the OpenGL window's pixel format.");
        }
        var create = symbol(library, "wglCreateContext", of(ADDRESS, ADDRESS));
        var make = symbol(library, "wglMakeCurrent", of(JAVA_INT, ADDRESS, ADDRESS));
        var delete = symbol(library, "wglDeleteContext", of(JAVA_INT, ADDRESS));
        var temporary = (MemorySegment) create.invokeExact(dc);
        if (temporary.address() == 0 || (int) make.invokeExact(dc, temporary) == 0) {
            throw new IllegalStateException("Could not initialize WGL.");
        }
        final int profile = 0x9126;
        final int coreBit = 1;
        // Resolved only after the temporary context is current, because wglGetProcAddress returns
        // extension functions only for a current context.
        var attribs = function("wglCreateContextAttribsARB", of(ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        var coreAttributes = ints(0x2091, 3, 0x2092, 3, profile, coreBit, 0);
        var core = (MemorySegment) attribs.invokeExact(dc, MemorySegment.NULL,
                coreAttributes);
        if (core.address() == 0 || (int) make.invokeExact(dc, core) == 0) {
            throw new IllegalStateException("Could not create an OpenGL 3.3 core context.");
        }
        // The temporary context is deleted only after the core context has replaced it as current.
        if ((int) delete.invokeExact(temporary) == 0) {
            throw new IllegalStateException("Could not release the initial WGL context.");
        }
    }

    private MemorySegment ints(int... values) {
        return arena.allocateFrom(JAVA_INT, values);
    }

    /**
     * Upcall target that returns the framebuffer name zero-extended to 64 bits, so it is never
     * sign-extended. It returns 0 before start has run.
     */
    private long framebuffer() {
        return Integer.toUnsignedLong(framebuffer);
    }

    /**
     * Accepts the core's native table only when the ints at offsets 0 and 36 equal CORE_CONTEXT,
     * the int at 40 is no greater, and the pointer at 8 is non-null. A rejected table is left
     * unchanged. On success the pointers at 8 and 48 become downcalls, the flag at 34 is kept, and
     * this object's stubs are written at 16 and 24.
     */
    boolean register(MemorySegment pointer) {
        var table = pointer.reinterpret(64);
        if (table.get(JAVA_INT, 0) != CORE_CONTEXT || table.get(JAVA_INT, 36) != CORE_CONTEXT
                || table.get(JAVA_INT, 40) > CORE_CONTEXT) return false;
        var reset = table.get(ADDRESS, 8);
        if (reset.address() == 0) return false;
        this.reset = linker.downcallHandle(reset, FunctionDescriptor.ofVoid());
        var destroy = table.get(ADDRESS, 48);
        // A NULL destroy pointer is allowed and leaves destroy null, which stop checks.
        this.destroy = destroy.address() == 0 ? null : linker.downcallHandle(destroy, FunctionDescriptor.ofVoid());
        bottomLeft = table.get(JAVA_BOOLEAN, 34);
        table.set(ADDRESS, 16, framebufferStub);
        table.set(ADDRESS, 24, procStub);
        return true;
    }

    /**
     * Must follow a successful register. Builds a framebuffer with color and depth-stencil
     * renderbuffers of the given size and keeps the GL handles that read needs. It then allocates
     * the readback buffer and calls the core's reset last.
     */
    void start(int width, int height) throws Throwable {
        if (reset == null) throw new IllegalStateException("The core did not accept the OpenGL 3.3 context.");
        // Caps each side at 4096, so the readback buffer is at most 4096 * 4096 * 4 bytes, which
        // is 64 MiB.
        if (width > 4096 || height > 4096) throw new IllegalStateException("The N64 core requested an oversized framebuffer.");
        this.width = width;
        this.height = height;
        var genFramebuffers = function("glGenFramebuffers", FunctionDescriptor.ofVoid(JAVA_INT, ADDRESS));
        var genRenderbuffers = function("glGenRenderbuffers", FunctionDescriptor.ofVoid(JAVA_INT, ADDRESS));
        bindFramebuffer = function("glBindFramebuffer", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        bindBuffer = function("glBindBuffer", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        getInteger = function("glGetIntegerv", FunctionDescriptor.ofVoid(JAVA_INT, ADDRESS));
        pixelStore = function("glPixelStorei", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        readPixels = function("glReadPixels", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT,
                JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS));
        var bindRenderbuffer = function("glBindRenderbuffer", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT));
        var renderbufferStorage = function("glRenderbufferStorage", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));
        var renderbufferAttachment = function("glFramebufferRenderbuffer", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));
        var framebufferStatus = function("glCheckFramebufferStatus", FunctionDescriptor.of(JAVA_INT, JAVA_INT));
        // GL returns each new name through scratch, so the value is copied out before the next
        // generate call overwrites it.
        genFramebuffers.invokeExact(1, scratch);
        framebuffer = scratch.get(JAVA_INT, 0);
        bindFramebuffer.invokeExact(FRAMEBUFFER, framebuffer);
        int[] formats = {0x8058, 0x88F0};
        int[] attachments = {COLOR, DEPTH_STENCIL};
        // The two arrays are paired by index: the first format is attached at COLOR and the second
        // at DEPTH_STENCIL.
        for (int index = 0; index < formats.length; index++) {
            genRenderbuffers.invokeExact(1, scratch);
            int buffer = scratch.get(JAVA_INT, 0);
            bindRenderbuffer.invokeExact(RENDERBUFFER, buffer);
            renderbufferStorage.invokeExact(RENDERBUFFER, formats[index], width, height);
            renderbufferAttachment.invokeExact(FRAMEBUFFER, attachments[index], RENDERBUFFER, buffer);
        }
        if ((int) framebufferStatus.invokeExact(FRAMEBUFFER) != 0x8CD5)
            throw new IllegalStateException("OpenGL framebuffer is incomplete.");
        // Binds 0 again so the core starts from the default binding and gets this framebuffer only
        // through the framebuffer callback.
        bindFramebuffer.invokeExact(FRAMEBUFFER, 0);
        // For 640x480 this is 640 * 480 * 4 = 1,228,800 bytes, one packed int per pixel.
        pixels = arena.allocate((long) width * height * 4, 4);
        reset.invokeExact();
    }

    private int get(int name) throws Throwable {
        getInteger.invokeExact(name, scratch);
        return scratch.get(JAVA_INT, 0);
    }

    /**
     * Reads the w by h region at the framebuffer origin into dst, one int per pixel. It returns
     * false without any GL call when the request is larger than the size given to start.
     */
    boolean read(int[] dst, int w, int h) throws Throwable {
        if (w > width || h > height) return false;
        // Save the state touched below so the core's own bindings are restored afterwards.
        int readFramebuffer = get(0x8CAA);
        int packBuffer = get(0x88ED);
        int rowLength = get(0x0D02);
        int skipRows = get(0x0D03);
        int skipPixels = get(0x0D04);
        int alignment = get(0x0D05);
        // With no pack buffer and tightly packed 4-byte rows, glReadPixels writes straight into
        // pixels with a row stride of exactly w * 4 bytes.
        bindFramebuffer.invokeExact(READ_FRAMEBUFFER, framebuffer);
        bindBuffer.invokeExact(PACK_BUFFER, 0);
        pixelStore.invokeExact(0x0D02, 0);
        pixelStore.invokeExact(0x0D03, 0);
        pixelStore.invokeExact(0x0D04, 0);
        pixelStore.invokeExact(0x0D05, 4);
        try {
            final int bgra = 0x80E1;
            final int unsignedIntRev = 0x8367;
            readPixels.invokeExact(0, 0, w, h, bgra, unsignedIntRev, pixels);
        } finally {
            pixelStore.invokeExact(0x0D02, rowLength);
            pixelStore.invokeExact(0x0D03, skipRows);
            pixelStore.invokeExact(0x0D04, skipPixels);
            pixelStore.invokeExact(0x0D05, alignment);
            bindBuffer.invokeExact(PACK_BUFFER, packBuffer);
            bindFramebuffer.invokeExact(READ_FRAMEBUFFER, readFramebuffer);
        }
        for (int row = 0; row < h; row++) {
            // When bottomLeft is set the rows are flipped. With h = 3, output row 0 takes source
            // row 2 and output row 2 takes source row 0.
            int source = bottomLeft ? h - 1 - row : row;
            MemorySegment.copy(pixels, JAVA_INT, (long) source * w * 4, dst, row * w, w);
        }
        // Keeps only the low 24 bits of each packed pixel and clears the top byte.
        for (int index = 0; index < w * h; index++) dst[index] &= 0xFFFFFF;
        return true;
    }

    /**
     * Calls the core's destroy only when register supplied one and start has created a
     * framebuffer.
     */
    void stop() throws Throwable {
        if (destroy != null && framebuffer != 0) {
            destroy.invokeExact();
        }
    }
}
