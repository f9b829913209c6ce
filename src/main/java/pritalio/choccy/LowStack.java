/*
 * Runs a given job on a new native thread whose stack lies low in the address space, blocking the
 * caller until the job ends. run first finds the lowest address the host will map, maps a stack
 * block just above that floor, checks that the heap does not already sit below the floor, and then
 * starts a pthread whose stack is that block, and joins it. The thread enters through
 * an upcall stub to start, which reads the job and latch from static fields set just before the
 * thread is created.
 */
package pritalio.choccy;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Runs the core on a thread whose stack starts low in the address space. */
final class LowStack {

    /**
     * Size of the stack block that is mapped; the block is the thread's whole stack.
     */
    private static final long REAL_STACK = 64L * 1024 * 1024;

    /**
     * Both the size of each probe mapping and the first address hint tried on Linux.
     */
    private static final long FLOOR = 0x100000; // 1 MB
    /**
     * Handed to the native thread through statics, because the upcall receives no usable argument;
     * run sets them before pthread_create.
     */
    private static Runnable job;
    private static CountDownLatch done;

    private LowStack() {}

    /** True only if the core ran on a low stack. */
    static boolean run(Runnable work) {
        // Only macOS and Linux are tried, and the CHOCCY_PLAIN_STACK variable turns the low stack
        // off; in both cases the caller runs the job itself.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        boolean mac = os.contains("mac");
        if ((!mac && !os.contains("linux")) || System.getenv("CHOCCY_PLAIN_STACK") != null)
            return false;
        try {
            Linker linker = Linker.nativeLinker();
            SymbolLookup lookup = linker.defaultLookup();
            MethodHandle mmap = linker.downcallHandle(lookup.find("mmap").get(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
            MethodHandle malloc = linker.downcallHandle(lookup.find("malloc").get(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            MethodHandle free = linker.downcallHandle(lookup.find("free").get(),
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
            int prot = 0x1 | 0x2;
            int flags = mac ? 0x1002 : 0x22;
            MethodHandle munmap = linker.downcallHandle(lookup.find("munmap").get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            MethodHandle join = linker.downcallHandle(lookup.find("pthread_join").get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS));
            // Find the lowest address the host will map; hints that land too far above are unmapped again.
            long floor = 0;
            for (long hint : mac ? new long[] {1L << 32} : new long[] {FLOOR, 1 << 24, 1 << 28, 1L << 30}) {
                long got = ((MemorySegment) mmap.invokeExact(MemorySegment.ofAddress(hint), FLOOR, prot, flags, -1, 0L))
                        .address();
                if (got == -1 || got == 0)
                    continue;
                // On Linux a mapping more than 1 GB above its hint is released and the next,
                // higher hint is tried; on macOS the first successful mapping is the floor.
                if (mac || got < hint + (1L << 30)) {
                    floor = got;
                    break;
                }
                int ignored = (int) munmap.invokeExact(MemorySegment.ofAddress(got), FLOOR);
            }
            // The block is asked for right above the floor probe; the host may place it elsewhere.
            long stack = ((MemorySegment) mmap.invokeExact(MemorySegment.ofAddress(floor + FLOOR), REAL_STACK, prot, flags, -1, 0L))
                    .address();
            if (floor == -1 || stack == -1 || floor == 0 || stack == 0)
                return release(munmap, floor, stack);
            // If a 16 MB heap allocation already lands below the floor, run gives up and returns
            // false.
            MemorySegment probe = (MemorySegment) malloc.invokeExact(16L << 20);
            boolean plain = probe.address() != 0 && probe.address() < floor;
            free.invokeExact(probe);
            long top = stack + REAL_STACK;
            if (plain || top <= floor) {
                System.err.println("[choccy] no low stack here (floor " + Long.toHexString(floor) + ")");
                return release(munmap, floor, stack);
            }

            MethodHandle attrInit = linker.downcallHandle(lookup.find("pthread_attr_init").get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            MethodHandle attrSetStack = linker.downcallHandle(lookup.find("pthread_attr_setstack").get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            MethodHandle create = linker.downcallHandle(lookup.find("pthread_create").get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            // The global arena keeps the attribute block, thread id and upcall stub alive for the
            // life of the process, since the thread may outlive this call.
            Arena arena = Arena.global();
            MemorySegment attr = arena.allocate(256, 16);
            MemorySegment tid = arena.allocate(16, 8);
            if ((int) attrInit.invokeExact(attr) != 0)
                return release(munmap, floor, stack);
            // The stack is the mapped block alone, so a job that outgrows it meets the JVM's guard
            // pages at its bottom and gets a StackOverflowError.
            if ((int) attrSetStack.invokeExact(attr, MemorySegment.ofAddress(stack), REAL_STACK) != 0)
                return release(munmap, floor, stack);
            MemorySegment entry = linker.upcallStub(MethodHandles.lookup().findStatic(LowStack.class,
                            "start", MethodType.methodType(MemorySegment.class, MemorySegment.class)),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS), arena);
            job = work;
            done = new CountDownLatch(1);
            if ((int) create.invokeExact(tid, attr, entry, MemorySegment.NULL) != 0)
                return release(munmap, floor, stack);
            // Blocks until start counts down, so run returns true only after the job has finished,
            // including when it threw; the join then reclaims the ended thread.
            done.await();
            int joined = (int) join.invokeExact(tid.get(ValueLayout.JAVA_LONG, 0), MemorySegment.NULL);
            return true;
        } catch (Throwable t) {
            System.err.println("[choccy] no low stack: " + t);
            return false;
        }
    }

    /** Unmaps the floor probe and the stack block, where they were mapped, and returns false. */
    private static boolean release(MethodHandle munmap, long floor, long stack) throws Throwable {
        if (floor != 0 && floor != -1) {
            int ignored = (int) munmap.invokeExact(MemorySegment.ofAddress(floor), FLOOR);
        }
        if (stack != 0 && stack != -1) {
            int ignored = (int) munmap.invokeExact(MemorySegment.ofAddress(stack), REAL_STACK);
        }
        return false;
    }

    /**
     * Upcall entry of the native thread; it runs the job and returns a null thread result.
     */
    private static MemorySegment start(MemorySegment arg) {
        try {
            Thread.currentThread().setName("choccy-core");
            job.run();
        } catch (Throwable t) {
            System.err.println("[choccy] " + t);
        } finally {
            // Counting down in finally releases the waiting caller even when the job throws.
            done.countDown();
        }
        return MemorySegment.NULL;
    }
}
