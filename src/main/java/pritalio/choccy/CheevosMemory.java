/*
 * Lays the emulated console's achievement address space out as one flat, gapless run of byte
 * ranges, so an address is resolved by walking the ranges in order and subtracting their lengths.
 * The constructor picks the console's region table from regions and fills the data and size lists
 * through one of three paths: two whole buffers when no table exists, sequential slices of the
 * core's memories when there are no descriptors, or descriptor lookups through find. Every path
 * funnels through add, which keeps the two lists in step and merges adjacent unbacked ranges. peek
 * and read are the only consumers of the built layout.
 */
package pritalio.choccy;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** Flattens a RetroAchievements console memory map onto the core's memories. */
final class CheevosMemory implements Cheevos.Memory {
    /**
     * Region type codes; retroType folds SAVE and VIDEO into their own libretro ids and sends all
     * the others to system RAM.
     */
    static final int SYSTEM = 0, SAVE = 1, VIDEO = 2, READONLY = 3, HARDWARE = 4, VIRTUAL = 5, UNUSED = 6;

    /**
     * start and end are inclusive flat offsets, so a region covers end - start + 1 bytes; real is
     * the address in the console's own map and is used only by fromMap.
     */
    record Region(long start, long end, long real, int type) {}

    /**
     * When select is nonzero, find matches addresses by masked bits instead of by range, and
     * disconnect marks address bits that are removed from the offset.
     */
    record Descriptor(long flags, MemorySegment ptr, long offset, long start, long select, long disconnect, long len) {}

    /** The achievement memory map of a console. */
    static List<Region> regions(int id) {
        // Regions are listed in ascending, contiguous flat order, because the constructor appends
        // their bytes in list order and the flat address is just the running total of lengths.
        List<Region> regions = new ArrayList<>();
        switch (id) {
            case 1 -> {
                regions.add(new Region(0x0000, 0xFFFF, 0xFF0000, SYSTEM));
                regions.add(new Region(0x10000, 0x1FFFF, 0, SAVE));
            }
            case 2 -> {
                regions.add(new Region(0x000000, 0x1FFFFF, 0x80000000L, SYSTEM));
                regions.add(new Region(0x200000, 0x3FFFFF, 0x80200000L, SYSTEM));
                regions.add(new Region(0x400000, 0x7FFFFF, 0x80400000L, SYSTEM));
            }
            case 3 -> {
                regions.add(new Region(0x000000, 0x01FFFF, 0x7E0000L, SYSTEM));
                regions.add(new Region(0x020000, 0x09FFFF, 0x1000000L, SAVE));
                regions.add(new Region(0x0A0000, 0x0A07FF, 0x1080000L, SYSTEM));
            }
            case 4, 6 -> {
                regions.add(new Region(0x0000, 0x00FF, 0, HARDWARE));
                regions.add(new Region(0x0100, 0x014F, 0x0100, READONLY));
                regions.add(new Region(0x0150, 0x3FFF, 0x0150, READONLY));
                regions.add(new Region(0x4000, 0x7FFF, 0x4000, READONLY));
                regions.add(new Region(0x8000, 0x97FF, 0x8000, VIDEO));
                regions.add(new Region(0x9800, 0x9BFF, 0x9800, VIDEO));
                regions.add(new Region(0x9C00, 0x9FFF, 0x9C00, VIDEO));
                regions.add(new Region(0xA000, 0xBFFF, 0xA000, SAVE));
                regions.add(new Region(0xC000, 0xCFFF, 0xC000, SYSTEM));
                regions.add(new Region(0xD000, 0xDFFF, 0xD000, SYSTEM));
                regions.add(new Region(0xE000, 0xFDFF, 0xC000, VIRTUAL));
                regions.add(new Region(0xFE00, 0xFE9F, 0xFE00, VIDEO));
                regions.add(new Region(0xFEA0, 0xFEFF, 0xFEA0, UNUSED));
                regions.add(new Region(0xFF00, 0xFF7F, 0xFF00, HARDWARE));
                regions.add(new Region(0xFF80, 0xFFFE, 0xFF80, SYSTEM));
                regions.add(new Region(0xFFFF, 0xFFFF, 0xFFFF, HARDWARE));
                // The same block is backed as system memory for id 6 and left as UNUSED for id 4.
                regions.add(new Region(0x10000, 0x15FFF, 0x10000, (id == 6) ? SYSTEM : UNUSED));
                regions.add(new Region(0x16000, 0x33FFF, 0x16000, SAVE));
            }
            case 5 -> {
                regions.add(new Region(0x000000, 0x007FFF, 0x03000000L, SYSTEM));
                regions.add(new Region(0x008000, 0x047FFF, 0x02000000, SYSTEM));
                regions.add(new Region(0x048000, 0x057FFF, 0x0E000000, SAVE));
            }
            case 7 -> {
                regions.add(new Region(0x0000, 0x07FF, 0, SYSTEM));
                regions.add(new Region(0x0800, 0x0FFF, 0, VIRTUAL));
                regions.add(new Region(0x1000, 0x17FF, 0, VIRTUAL));
                regions.add(new Region(0x1800, 0x1FFF, 0, VIRTUAL));
                regions.add(new Region(0x2000, 0x2007, 0x2000, HARDWARE));
                regions.add(new Region(0x2008, 0x3FFF, 0x2008, VIRTUAL));
                regions.add(new Region(0x4000, 0x4017, 0x4000, HARDWARE));
                regions.add(new Region(0x4018, 0x401F, 0x4018, HARDWARE));
                regions.add(new Region(0x4020, 0x5FFF, 0x4020, READONLY));
                regions.add(new Region(0x6000, 0x7FFF, 0x6000, SAVE));
                regions.add(new Region(0x8000, 0xFFFF, 0x8000, READONLY));
            }
            case 11 -> {
                regions.add(new Region(0x0000, 0x1FFF, 0xC000, SYSTEM));
                regions.add(new Region(0x2000, 0x9FFF, 0x10000L, SAVE));
            }
            case 12 -> {
                regions.add(new Region(0x000000, 0x00FFFF, 0x000000L, SYSTEM));
                regions.add(new Region(0x010000, 0x1FFFFF, 0x010000L, SYSTEM));
                regions.add(new Region(0x200000, 0x2003FF, 0x1F800000L, SYSTEM));
            }
            case 18 -> {
                regions.add(new Region(0x0000000, 0x03FFFFF, 0x2000000, SYSTEM));
                regions.add(new Region(0x0400000, 0x0FFFFFF, 0x2400000, UNUSED));
                regions.add(new Region(0x1000000, 0x1003FFF, 0xE000000, SYSTEM));
            }
            // An unknown id gives an empty list, which sends the constructor to its two-buffer
            // fallback.
            default -> {}
        }
        return regions;
    }

    /**
     * Parallel to size: entry i is the backing segment of the i-th range, or null when that range
     * reads as zeros.
     */
    private final List<MemorySegment> data = new ArrayList<>();
    private final List<Long> size = new ArrayList<>();

    /**
     * coreMemory maps a libretro memory id to the core's buffer for it, or to null when the core has
     * none.
     */
    CheevosMemory(int id, List<Descriptor> descriptors, IntFunction<MemorySegment> coreMemory) {
        List<Region> regions = regions(id);
        if (regions.isEmpty()) {
            // Unmapped consoles keep provisional flat buffers: system RAM, then save RAM.
            add(coreMemory.apply(2));
            add(coreMemory.apply(0));
        } else if (descriptors == null || descriptors.isEmpty()) {
            fromBlocks(regions, coreMemory);
        } else
            fromMap(regions, descriptors);
    }

    /** Whether any of the map resolved to real memory. */
    boolean usable() {
        // A layout made only of zero-filled padding counts as not usable.
        for (MemorySegment s : data)
            if (s != null)
                return true;
        return false;
    }

    /**
     * Null segments are skipped here, so a missing fallback buffer adds no range at all.
     */
    private void add(MemorySegment s) {
        if (s != null)
            add(s, s.byteSize());
    }

    private void add(MemorySegment s, long len) {
        if (len <= 0)
            return;
        // Two null ranges in a row merge into one entry, e.g. padding of 0x800 followed by 0x1000
        // becomes a single 0x1800 entry, so read walks fewer entries.
        int last = data.size() - 1;
        if (s == null && last >= 0 && data.get(last) == null)
            size.set(last, size.get(last) + len);
        else {
            // reinterpret caps the segment at this range's length, so reads past it fail instead
            // of running into the neighbouring memory.
            data.add(s == null ? null : s.reinterpret(len));
            size.add(len);
        }
    }

    /** Without a memory map, carve the core's regions out in order. */
    private void fromBlocks(List<Region> regions, IntFunction<MemorySegment> coreMemory) {
        // Once set, this stays true for every later region, so all of them become unbacked padding
        // of their full length.
        boolean padRest = false;
        for (int i = 0; i < regions.size(); i++) {
            Region r = regions.get(i);
            long len = r.end() - r.start() + 1;
            int id = retroType(r.type());
            if (r.type() == UNUSED && len >= 0x10000
                && !padRest && regions.get(regions.size() - 1).end() > 0x1000000)
                padRest = true;
            // base is the start of the first region with the same libretro id, so regions sharing
            // a memory take consecutive slices of it: for ids 4 and 6 the second SAVE region
            // starts 0x16000 - 0xA000 = 0xC000 into save RAM.
            long base = 0;
            for (int j = 0; j <= i; j++)
                if (retroType(regions.get(j).type()) == id) {
                    base = regions.get(j).start();
                    break;
                }
            long off = r.start() - base;
            MemorySegment whole = padRest ? null : coreMemory.apply(id);
            long avail = padRest ? 0 : (whole == null) ? 0 : whole.byteSize();
            MemorySegment at = null;
            long exists = 0;
            // A memory shorter than its regions fills what it can and pads the rest: with avail
            // 0x2000, off 0x1000 and len 0x2000, 0x1000 bytes come from the buffer and 0x1000 are
            // null.
            if (off < avail) {
                exists = avail - off;
                if (whole != null)
                    at = whole.asSlice(off);
            }
            if (len > exists) {
                if (at != null)
                    add(at, exists);
                add(null, len - exists);
            } else
                add(at, len);
        }
    }

    /** The libretro memory id backing a region type. */
    private static int retroType(int type) {
        // Only SAVE and VIDEO get their own memories; every other type, including VIRTUAL and
        // UNUSED, is sliced from system RAM.
        return switch (type) {
            case SAVE -> 0; // save RAM
            case VIDEO -> 3; // video RAM
            default -> 2; // system RAM
        };
    }

    /**
     * Walks each region's real addresses through the descriptors, adding one backed or null range
     * per descriptor span until the region's length is used up.
     */
    private void fromMap(List<Region> regions, List<Descriptor> descriptors) {
        for (Region r : regions) {
            long len = r.end() - r.start() + 1;
            long addr = r.real();
            // next holds the span size of the last descriptor that had a disconnect mask, so a
            // lookup miss pads only to the next span boundary before searching again.
            long next = 0;
            while (len > 0) {
                long[] offsetAt = new long[1];
                Descriptor d = find(descriptors, addr, offsetAt);
                if (d == null) {
                    if (next != 0 && len > next) {
                        add(null, next);
                        len -= next;
                        addr += next;
                        next = 0;
                        continue;
                    }
                    add(null, len);
                    break;
                }
                MemorySegment at = null;
                // A descriptor with no pointer or a zero address still advances the walk, but its
                // bytes are added as null padding.
                if (d.ptr() != null && d.ptr().address() != 0)
                    at = MemorySegment.ofAddress(d.ptr().address() + d.offset() + offsetAt[0]);
                long exists = d.len() - offsetAt[0];
                if (d.disconnect() != 0 && exists > d.disconnect()) {
                    // next is the lowest set bit of disconnect, and exists is cut to the next
                    // multiple of it: with disconnect 0x8000 and addr 0x8100, next is 0x8000 and
                    // exists is 0x7F00.
                    next = d.disconnect() & -d.disconnect();
                    exists = next - (addr & (next - 1));
                }
                if (len > exists) {
                    // A descriptor that has no bytes at this offset would stall the loop, so the
                    // rest of the region is padded at once.
                    if (exists == 0) {
                        add(null, len);
                        len = 0;
                    } else {
                        add(at, exists);
                        len -= exists;
                        addr += exists;
                    }
                } else {
                    add(at, len);
                    len = 0;
                }
            }
        }
    }

    /**
     * Returns the first matching descriptor and writes the address's offset within it to
     * offsetAt[0], which stays 0 on a miss.
     */
    private static Descriptor find(List<Descriptor> descriptors, long addr, long[] offsetAt) {
        for (Descriptor d : descriptors) {
            // Without select, a descriptor is a plain half-open range [start, start + len).
            if (d.select() == 0) {
                if (addr >= d.start() && addr < d.start() + d.len()) {
                    offsetAt[0] = addr - d.start();
                    return d;
                }
                continue;
            }
            // The address matches only where its selected bits equal those of start.
            if (((d.start() ^ addr) & d.select()) != 0)
                continue;
            long off = (addr - d.start()) & 0xFFFFFFFFL;
            long disconnect = d.disconnect() & 0xFFFFFFFFL;
            // Each pass removes the lowest disconnect bit from the offset by shifting the higher
            // bits down one: disconnect 0x10 with off 0x35 gives bit 0xF and off 0x5 | 0x10 =
            // 0x15.
            while (disconnect != 0) {
                long bit = (disconnect - 1) & ~disconnect;
                off = (off & bit) | ((off >>> 1) & ~bit);
                disconnect = (disconnect & (disconnect - 1)) >>> 1;
            }
            offsetAt[0] = off;
            // A descriptor whose select bits match but whose squeezed offset falls past len is
            // skipped, and the search goes on.
            if (off < d.len())
                return d;
        }
        offsetAt[0] = 0;
        return null;
    }

    @Override
    public int peek(long address, int bytes) {
        // Bytes combine little-endian: 0x34 then 0x12 with bytes 2 gives 0x1234.
        int value = 0;
        for (int i = 0; i < bytes; i++)
            value |= (read(address + i) & 0xFF) << (8 * i);
        return value;
    }

    private int read(long address) {
        // Linear walk: the address is rebased into each range in turn, so the cost grows with the
        // number of ranges.
        for (int i = 0; i < data.size(); i++) {
            long len = size.get(i);
            if (address < len) {
                MemorySegment s = data.get(i);
                return (s == null) ? 0 : s.get(ValueLayout.JAVA_BYTE, address);
            }
            address -= len;
        }
        // Addresses past the end of the layout read as zero.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        long base = 0;
        for (int i = 0; i < data.size(); i++) {
            // Prints each range as its flat start plus its length, e.g. "$000000+10000
            // $010000+8000(none)".
            out.append(String.format("$%06X+%X%s ", base, size.get(i), data.get(i) == null ? "(none)" : ""));
            base += size.get(i);
        }
        return out.toString().trim();
    }
}
