/*
 * Parses achievement trigger strings into groups of typed conditions and evaluates them once per
 * frame against a Memory reader. Cheevos.parse drives a Parser that splits the text into
 * '_'-separated conditions and collects every memory Ref in the order it is parsed. An add-address
 * condition is linked to the condition after it through a Pointer, and Group.classify then splits
 * each group into chains bucketed by pass. Trigger.frame first refreshes every Ref, then tests the
 * core group and each alternate and folds their results into one state transition. V does the
 * typed arithmetic and comparisons, and transform decodes raw memory bits by operand size and
 * kind.
 */
package pritalio.choccy;

import java.util.ArrayList;
import java.util.List;

/**
 * A small achievement trigger engine: parses trigger strings into a core group and optional
 * alternate (S) groups of conditions, and evaluates them frame by frame over a memory accessor.
 */
final class Cheevos {

    /**
     * Memory the engine reads: peek(address, bytes).
     */
    interface Memory {
        /**
         * Ref.update masks the returned int with MASK for the operand size, so only the low
         * BYTES-wide bits that the size selects are kept.
         */
        int peek(long address, int bytes);
    }

    // operand sizes
    static final int S8 = 0, S16 = 1, S24 = 2, S32 = 3, LOW = 4, HIGH = 5, BIT0 = 6, BIT7 = 13,
            BITCOUNT = 14, S16BE = 15, S24BE = 16, S32BE = 17,
            FLOAT = 18, MBF32 = 19, MBF32LE = 20, FLOATBE = 21, DOUBLE32 = 22, DOUBLE32BE = 23;
    /**
     * Indexed by the size constants S8 through DOUBLE32BE (0 to 23), in step with BYTES. For a
     * single-bit size the mask keeps just that bit: BIT3 is index 9, whose mask is 0x08.
     */
    private static final int[] MASK = {0xFF, 0xFFFF, 0xFFFFFF, 0xFFFFFFFF, 0xF, 0xF0,
            0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0xFF, 0xFFFF, 0xFFFFFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    /**
     * The byte count passed to Memory.peek for each size. S24 and S24BE read four bytes, and MASK
     * then trims the result to 24 bits.
     */
    private static final int[] BYTES = {1, 2, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4, 4,
            4, 4, 4, 4, 4, 4};

    /**
     * Every size from FLOAT upward is decoded by transform as a float, not as integer bits.
     */
    static boolean isFloat(int size) {
        return size >= FLOAT;
    }

    // operand kinds
    static final int CONST = 0, FP = 1, ADDRESS = 2, DELTA = 3, PRIOR = 4, BCD = 5, INVERTED = 6,
            RECALL = 7;

    // value types and operators
    static final int NONE = 0, U = 1, I = 2, F = 3, EQ = 0, LT = 1, LE = 2, GT = 3, GE = 4, NE = 5,
            NOP = 6, MULT = 7, DIV = 8, AND = 9, XOR = 10, MOD = 11, ADD = 12, SUB = 13;

    // condition types
    static final int STANDARD = 0, PAUSE_IF = 1, RESET_IF = 2, MEASURED_IF = 3, TRIGGER = 4,
            MEASURED = 5, ADD_SOURCE = 6, SUB_SOURCE = 7, ADD_ADDRESS = 8, REMEMBER = 9,
            ADD_HITS = 10, SUB_HITS = 11, RESET_NEXT_IF = 12, AND_NEXT = 13, OR_NEXT = 14;

    // trigger states
    static final int WAITING = 0, ACTIVE = 1, PAUSED = 2, PRIMED = 3, TRIGGERED = 4;

    // A typed value: unsigned or signed 32-bit integer, or a float.
    static final class V {
        /**
         * n holds the raw 32 bits for U and I, and f is used only when type is F. NONE, the
         * default of 0, marks "no value": a cleared accumulator, or the result of a division by
         * zero.
         */
        int type, n;
        float f;

        V set(V other) {
            type = other.type;
            n = other.n;
            f = other.f;
            return this;
        }

        V u(int value) {
            type = U;
            n = value;
            return this;
        }

        V fl(float value) {
            type = F;
            f = value;
            return this;
        }

        void convert(int to) {
            if (to == type) {
                return;
            }
            switch (to) {
                case U, I -> n = switch (type) {
                    case U, I -> n;
                    case F -> to == U ? (int) (long) f : (int) f;
                    default -> 0;
                };
                case F -> f = switch (type) {
                    // Unsigned bits are widened to long first, so 0xFFFFFFFF becomes 4294967295f
                    // and not -1f.
                    case U -> Integer.toUnsignedLong(n);
                    case I -> n;
                    default -> 0f;
                };
            }
            type = to;
        }

        /**
         * An unsigned value becomes signed before it is negated, so negating U 5 gives I -5.
         */
        void negate() {
            if (type == U) {
                type = I;
            }
            if (type == I) {
                n = -n;
            } else if (type == F) {
                f = -f;
            }
        }

        /**
         * When the types differ, a float on either side makes both float. Otherwise a copy of
         * other is converted to this value's type, so U 5 plus I -3 gives U 2. When this value is
         * NONE, it takes other as it is.
         */
        void add(V other) {
            if (other.type != type && type != NONE) {
                if (other.type == F) {
                    convert(F);
                } else {
                    V temp = new V().set(other);
                    temp.convert(type);
                    other = temp;
                }
            }
            switch (type) {
                case NONE -> set(other);
                case U, I -> n += other.n;
                case F -> f += other.f;
            }
        }

        void combine(V other, int oper) {
            switch (oper) {
                case ADD -> add(other);
                // Subtraction is addition of a negated copy, so the argument is never modified.
                case SUB -> {
                    V temp = new V().set(other);
                    temp.negate();
                    add(temp);
                }
                case MULT -> {
                    if (other.type == F || type == F) {
                        convert(F);
                        V temp = new V().set(other);
                        temp.convert(F);
                        f *= temp.f;
                    } else if (type == NONE || other.type == NONE) {
                        type = NONE;
                    } else {
                        n *= other.n;
                    }
                }
                case DIV, MOD -> {
                    // A NONE or zero divisor makes the result NONE, and callers such as V.compare
                    // then see a NONE operand.
                    if (other.type == NONE || other.type != F && other.n == 0
                            || other.type == F && other.f == 0f) {
                        type = NONE;
                    } else if (other.type == F || type == F) {
                        convert(F);
                        V temp = new V().set(other);
                        temp.convert(F);
                        f = oper == DIV ? f / temp.f : f % temp.f;
                    } else if (type == U) {
                        n = oper == DIV ? Integer.divideUnsigned(n, other.n)
                                : Integer.remainderUnsigned(n, other.n);
                    } else if (type == I) {
                        n = oper == DIV ? n / other.n : n % other.n;
                    }
                }
                // Bitwise operators always work on unsigned bits; a float operand is first
                // truncated to its integer value.
                case AND, XOR -> {
                    convert(U);
                    V temp = new V().set(other);
                    temp.convert(U);
                    n = oper == AND ? n & temp.n : n ^ temp.n;
                }
            }
        }

        /**
         * Brings both sides to one type before comparing. If b is a float, a is made float;
         * otherwise b is converted to a's type. So U 0xFFFFFFFF against I -1 converts b to U and
         * the two compare equal.
         */
        static boolean compare(V a, V b, int oper) {
            if (a.type != b.type) {
                if (b.type == F) {
                    a = new V().set(a);
                    a.convert(F);
                } else {
                    b = new V().set(b);
                    b.convert(a.type);
                }
            }
            int order = switch (a.type) {
                case U -> Integer.compareUnsigned(a.n, b.n);
                case I -> Integer.compare(a.n, b.n);
                case F -> {
                    if (a.f == b.f) {
                        yield 0;
                    }
                    // Floats within a relative tolerance of min(|a|,|b|) times ulp(1f) count as
                    // equal. For 1.0f against the next float up, the difference is 2^-23, which
                    // equals the tolerance, so the order is 0.
                    float eps = Math.min(Math.abs(a.f), Math.abs(b.f)) * Math.ulp(1f);
                    float diff = a.f - b.f;
                    yield Math.abs(diff) <= eps ? 0 : diff > 0 ? 1 : -1;
                }
                // A NONE left side gives order 0, so EQ, LE and GE hold for it.
                default -> 0;
            };
            return switch (oper) {
                case EQ -> order == 0;
                case NE -> order != 0;
                case LT -> order < 0;
                case LE -> order <= 0;
                case GT -> order > 0;
                case GE -> order >= 0;
                // NOP and arithmetic operators reach this default, so a condition with no
                // comparison always compares true.
                default -> true;
            };
        }
    }

    // A memory reference: current value, previous value and whether it changed on the last update.
    static final class Ref {
        final long address;
        final int size;
        final Pointer pointer;
        /**
         * value is the last masked read. prior is the value held before the most recent change,
         * which can be several frames old.
         */
        int value, prior;
        /**
         * True only when this frame's read differed from the previous value.
         */
        boolean changed;

        Ref(long address, int size, Pointer pointer) {
            this.address = address;
            this.size = size;
            this.pointer = pointer;
        }

        /**
         * Called once per frame by Trigger.frame, in the order the refs were parsed.
         */
        void update(Memory memory, Trigger trigger) {
            long address = this.address;
            if (pointer != null) {
                V base = new V();
                // The pointer operands read refs that were parsed before this one, so
                // Trigger.frame has already refreshed them this frame.
                trigger.value(pointer.a, base);
                if (pointer.oper != NOP) {
                    V b = new V();
                    trigger.value(pointer.b, b);
                    base.combine(b, pointer.oper);
                }
                base.convert(U);
                // The offset is added as 32-bit unsigned and wraps. For example, a base of
                // 0xFFFFFFF0 plus address 0x20 gives 0x10.
                address = (Integer.toUnsignedLong(base.n) + this.address) & 0xFFFFFFFFL;
            }
            int now = memory.peek(address, BYTES[size]) & MASK[size];
            // prior moves only on a change, which is what lets DELTA stand for the previous
            // frame's value.
            if (now != value) {
                prior = value;
                value = now;
                changed = true;
            } else {
                changed = false;
            }
        }
    }

    // The add-address operands that offset the following memory reference.
    private record Pointer(Operand a, int oper, Operand b) { }

    // One operand of a condition: a constant, an address plus a size, or an immediate float.
    static final class Operand {
        /**
         * kind selects which field is used: num for CONST, floatNum for FP, and ref plus size for
         * the memory kinds. size defaults to S32.
         */
        int kind, size = S32, num;
        float floatNum;
        Ref ref;
    }

    // One condition of a group.
    static final class Cond {
        int type;
        Operand a, b;
        int oper = NOP;
        /**
         * required of 0 means the condition has no hit target. hits counts the frames on which it
         * was met.
         */
        int required, hits;

        // True for the modifier types that feed the next condition instead of comparing.
        boolean modifying() {
            return type == ADD_SOURCE || type == SUB_SOURCE || type == ADD_ADDRESS
                    || type == REMEMBER;
        }
    }

    // A core/alt group: all its conditions plus the same conditions bucketed the way the engine runs them.
    static final class Group {
        /**
         * Conditions in text order; each bucket below holds chains built from these same objects.
         */
        final List<Cond> all = new ArrayList<>();
        /**
         * A chain is a run of modifier conditions followed by the condition that ends it. The
         * modifiers must run in sequence because they share the trigger's accumulator and the
         * next-condition flags.
         */
        final List<List<Cond>> pause = new ArrayList<>();
        final List<List<Cond>> reset = new ArrayList<>();
        final List<List<Cond>> hitTarget = new ArrayList<>();
        final List<List<Cond>> measured = new ArrayList<>();
        final List<List<Cond>> other = new ArrayList<>();
        boolean paused;

        // Split "all" into chains (modifiers plus the condition they end in), bucketed by pass.
        void classify() {
            // Each call appends to the buckets, so it is meant to run once, after all is filled;
            // parse does this. For example, A:0xH10_0xH11=5.3._R:0xH12=1 gives the chain [A,
            // =5.3.] in hitTarget and [R:] in reset.
            List<Cond> chain = new ArrayList<>();
            for (Cond c : all) {
                chain.add(c);
                switch (c.type) {
                    case PAUSE_IF -> pause.add(chain);
                    case RESET_IF -> reset.add(chain);
                    case MEASURED, MEASURED_IF -> measured.add(chain);
                    case ADD_SOURCE, SUB_SOURCE, ADD_ADDRESS, AND_NEXT, REMEMBER, ADD_HITS,
                            SUB_HITS, RESET_NEXT_IF, OR_NEXT -> {
                        // Modifiers do not end a chain; they are carried into the next condition's
                        // chain.
                        continue;
                    }
                    // STANDARD and TRIGGER conditions go to hitTarget when they have a hit target
                    // and to other when they do not.
                    default -> (c.required != 0 ? hitTarget : other).add(chain);
                }
                chain = new ArrayList<>();
            }
            // Trailing modifiers that no condition ends still run, as a chain in other.
            if (!chain.isEmpty()) {
                other.add(chain);
            }
        }

        /**
         * Clears hit counts only; Ref values and the trigger's recall are left as they are.
         */
        void resetHits() {
            for (Cond c : all) {
                c.hits = 0;
            }
        }
    }

    /**
     * A parsed trigger: the core group, its alternates, and the memory refs they read.
     */
    static final class Trigger {
        final Group core;
        final List<Group> alts = new ArrayList<>();
        final List<Ref> refs = new ArrayList<>();
        /**
         * Moves from WAITING only after a frame on which the trigger is not satisfied; frame never
         * returns true from WAITING.
         */
        int state = WAITING;
        /**
         * Set to hasHits at the end of a frame that neither fires nor resets, and set to false by
         * a reset or by a satisfied WAITING frame.
         */
        boolean hadHits;

        // Evaluation scratch state.
        private boolean isTrue, isPrimed, isPaused, wasReset, hasHits, andNext, orNext, resetNext;
        /**
         * Set by a firing pause-if or reset-if. Only pause chains, run with stopOnPause, end early
         * because of it.
         */
        private boolean stop;
        /**
         * The running total of add-hits and sub-hits, applied to the next condition that counts
         * hits and then cleared.
         */
        private int addHits;
        /**
         * recall is written only by REMEMBER, so a value recalled in one chain, group or frame
         * carries over to the next. acc collects add-source and sub-source values until a
         * comparison uses it.
         */
        private final V recall = new V(), acc = new V();

        Trigger(Group core) {
            this.core = core;
        }

        // Evaluates one frame. Memory refs are updated first, then trigger logic runs. Returns
        // whether the achievement fired this frame.
        boolean frame(Memory memory) {
            // Refs are refreshed even after the trigger has fired, so DELTA and PRIOR stay
            // current.
            for (Ref ref : refs) {
                ref.update(memory, this);
            }
            if (state == TRIGGERED) {
                return false;
            }
            wasReset = false;
            hasHits = false;
            // test overwrites isPaused and isPrimed on each call, so the core's values are copied
            // right after its test, before the alternates run.
            boolean states = test(core);
            boolean paused = isPaused;
            boolean primed = isPrimed;
            // The trigger is satisfied when the core and at least one alternate are true. It is
            // paused when the core or every alternate is paused, and primed when the core and some
            // alternate are primed.
            if (!alts.isEmpty()) {
                boolean anyAlt = false, allPaused = true, anyPrimed = false;
                for (Group alt : alts) {
                    anyAlt |= test(alt);
                    allPaused &= isPaused;
                    anyPrimed |= isPrimed;
                }
                states = states & anyAlt;
                primed = primed & anyPrimed;
                paused = paused | allPaused;
            }
            // wasReset is cleared only at the start of the frame, so a reset-if firing in any
            // group resets the hits of every group.
            if (wasReset) {
                core.resetHits();
                for (Group alt : alts) {
                    alt.resetHits();
                }
                if (state == PRIMED) {
                    state = ACTIVE;
                }
                hadHits = false;
                return false;
            }
            if (states) {
                // A trigger already true before it has ever been false does not fire. Its hits are
                // cleared each such frame, so it fires on the first true frame after a false one:
                // true, false, true gives WAITING, ACTIVE, TRIGGERED.
                if (state == WAITING) {
                    core.resetHits();
                    for (Group alt : alts) {
                        alt.resetHits();
                    }
                    hadHits = false;
                    return false;
                }
                state = TRIGGERED;
                return true;
            }
            hadHits = hasHits;
            // Paused takes precedence over primed.
            state = paused ? PAUSED : (primed ? PRIMED : ACTIVE);
            return false;
        }

        // Runs one group's conditions; a firing pause-if ends the group early.
        private boolean test(Group group) {
            // Resets the per-group scratch flags. wasReset is left alone, so a reset in the core
            // also skips the hit-target chains of each alternate tested after it.
            isTrue = true;
            isPrimed = true;
            isPaused = false;
            addHits = 0;
            andNext = true;
            orNext = false;
            resetNext = false;
            stop = false;
            // Pause chains run first. A firing pause-if returns false before any other chain runs,
            // so reset, hit and measured counts are frozen while the group is paused.
            if (!group.pause.isEmpty()) {
                run(group.pause, true);
                // The paused flag is updated only for groups that have pause chains.
                group.paused = isPaused;
                if (isPaused) {
                    return false;
                }
            }
            run(group.reset, false);
            // Hit-target chains are skipped once a reset has fired, so they gain no hits on the
            // frame that clears them.
            if (!wasReset) {
                run(group.hitTarget, false);
            }
            if (wasReset) {
                // A fired reset-if clears the measured hits before the measured chains run.
                for (List<Cond> chain : group.measured) {
                    for (Cond c : chain) {
                        c.hits = 0;
                    }
                }
            }
            run(group.measured, false);
            run(group.other, false);
            return isTrue;
        }

        /**
         * With stopOnPause set, the first firing pause-if ends the pass, and the pause chains
         * after it are not evaluated.
         */
        private void run(List<List<Cond>> chains, boolean stopOnPause) {
            for (List<Cond> chain : chains) {
                // Clearing the accumulator per chain keeps add-source values from leaking into an
                // unrelated chain.
                acc.type = NONE;
                for (Cond cond : chain) {
                    evaluate(cond);
                    if (stop && stopOnPause) {
                        return;
                    }
                }
            }
        }

        private void evaluate(Cond c) {
            switch (c.type) {
                case STANDARD -> {
                    boolean result = withHits(c);
                    isTrue &= result;
                    // A STANDARD condition affects both isTrue and isPrimed, while TRIGGER below
                    // affects only isTrue. A group whose only unmet conditions are trigger
                    // conditions is therefore primed.
                    isPrimed &= result;
                }
                case PAUSE_IF -> {
                    if (withHits(c)) {
                        isPaused = true;
                        isPrimed = false;
                        isTrue = false;
                        stop = true;
                    } else if (c.required == 0) {
                        c.hits = 0;
                    }
                }
                case RESET_IF -> {
                    if (withHits(c)) {
                        isPrimed = false;
                        isTrue = false;
                        wasReset = true;
                        stop = true;
                    }
                }
                case MEASURED_IF -> {
                    boolean result = withHits(c);
                    isTrue &= result;
                    isPrimed &= result;
                }
                case TRIGGER -> isTrue &= withHits(c);
                case MEASURED -> {
                    // Without a target, a measured condition acts like a standard one.
                    if (c.required == 0) {
                        boolean result = withHits(c);
                        isTrue &= result;
                        isPrimed &= result;
                    } else {
                        noAddHits(c);
                        // Added hits may be negative, so clamp at zero before comparing.
                        int value = Math.max(0, c.hits + addHits);
                        addHits = 0;
                        // The measured total is compared with the target, not with an exact count.
                        // Three hits plus two added hits against a target of 5 gives 5 >= 5, which
                        // is true.
                        boolean result = Integer.compareUnsigned(value, c.required) >= 0;
                        isTrue &= result;
                        isPrimed &= result;
                        // resetNext is cleared here because this path does not go through
                        // withHits.
                        resetNext = false;
                    }
                }
                case ADD_SOURCE, SUB_SOURCE -> {
                    V value = new V();
                    modified(c, value);
                    if (c.type == SUB_SOURCE) {
                        if (acc.type == NONE) {
                            // Seeding an empty accumulator with U 0 keeps it unsigned. B:5 then
                            // gives U 0xFFFFFFFB, which wraps back when a later value is added.
                            acc.u(0);
                        }
                        value.negate();
                    }
                    acc.add(value);
                }
                // An add-address has no effect during evaluation: the parser has already bound it
                // to the next condition's memory refs through a Pointer.
                case ADD_ADDRESS -> { }
                case REMEMBER -> {
                    V value = new V();
                    modified(c, value);
                    recall.set(value);
                    // The accumulated value has been folded into recall, so the accumulator is
                    // cleared to keep it from also reaching the next comparison.
                    acc.type = NONE;
                }
                case ADD_HITS, SUB_HITS -> {
                    noAddHits(c);
                    // Example: C: on a condition with 2 hits, then D: on one with 1 hit, leaves
                    // addHits at 1 for the next counting condition.
                    addHits += (c.type == ADD_HITS ? 1 : -1) * c.hits;
                    resetNext = false;
                }
                // Each of these only sets a flag that noAddHits applies to the next condition and
                // then clears.
                case RESET_NEXT_IF -> resetNext = noAddHits(c);
                case AND_NEXT -> andNext = noAddHits(c);
                case OR_NEXT -> orNext = noAddHits(c);
                default -> {
                    stop = true;
                    isPrimed = false;
                    isTrue = false;
                }
            }
        }

        // Compares the two sides of a condition, first flushing any pending add-source value into the
        // left side.
        private boolean compare(Cond c) {
            // The left side is acc plus a, so the accumulator's type leads: U acc plus a float a
            // gives a float.
            V a = new V();
            value(c.a, a);
            if (acc.type != NONE) {
                V sum = new V().set(acc);
                sum.add(a);
                a = sum;
                // Clearing acc after one use makes the add-source values apply to one comparison
                // only.
                acc.type = NONE;
            }
            V b = new V();
            value(c.b, b);
            return V.compare(a, b, c.oper);
        }

        // Resolves the value of a modifying condition; a remember also takes in the pending
        // accumulated value.
        private void modified(Cond c, V value) {
            // For ADD_SOURCE and SUB_SOURCE, acc is added afterwards in evaluate. So A:x then
            // A:y*2 accumulates x + y*2.
            value(c.a, value);
            // For REMEMBER the pending sum is folded in before b is applied, so A:0xH10 then
            // K:0xH11*2 stores (m10 + m11) * 2.
            if (c.type == REMEMBER && acc.type != NONE) {
                V sum = new V().set(acc);
                sum.add(value);
                value.set(sum);
            }
            if (c.oper != NOP) {
                V b = new V();
                value(c.b, b);
                value.combine(b, c.oper);
            }
        }

        // Updates the hit count of a condition and tells whether it is met, without added hits.
        private boolean noAddHits(Cond c) {
            boolean result = compare(c);
            // A pending reset-next-if forces the condition false and clears its hits.
            if (resetNext) {
                result = false;
                c.hits = 0;
            } else {
                // & binds before |, so this is (met and andNext) or orNext. An or-next that was
                // met makes the condition met even when its own comparison fails.
                result = result & andNext | orNext;
                if (result) {
                    hasHits = true;
                    // Without a target, hits keep counting and the result is just whether the
                    // condition was met this frame.
                    if (c.required == 0) {
                        c.hits++;
                    } else if (Integer.compareUnsigned(c.hits, c.required) < 0) {
                        c.hits++;
                        result = c.hits == c.required;
                    }
                } else if (c.hits > 0) {
                    hasHits = true;
                    result = c.hits == c.required;
                }
            }
            // Reset after every use, so an and-next or or-next flag affects only the next
            // condition.
            andNext = true;
            orNext = false;
            return result;
        }

        private boolean withHits(Cond c) {
            boolean result = noAddHits(c);
            // Added hits replace the plain result only for a condition with a hit target. They are
            // clamped at zero and compared unsigned, as in MEASURED.
            if (addHits != 0 && c.required != 0) {
                // Added hits may be negative, so clamp at zero before comparing.
                result = Integer.compareUnsigned(Math.max(0, c.hits + addHits), c.required) >= 0;
            }
            // Both are cleared so added hits and a reset-next apply to one condition only.
            addHits = 0;
            resetNext = false;
            return result;
        }

        // Loads an operand's value, applying the delta/prior memory modes, recall, and converting the
        // raw bits to integer or float.
        void value(Operand op, V out) {
            switch (op.kind) {
                case CONST -> out.u(op.num);
                case FP -> out.fl(op.floatNum);
                case RECALL -> {
                    // Before any REMEMBER has run, {recall} reads as U 0.
                    if (recall.type == NONE) {
                        out.u(0);
                    } else {
                        out.set(recall);
                    }
                }
                default -> {
                    Ref ref = op.ref;
                    int bits = switch (op.kind) {
                        case PRIOR -> ref.prior;
                        // DELTA yields the previous frame's value: prior if the value changed this
                        // frame, otherwise the unchanged current value.
                        case DELTA -> ref.changed ? ref.prior : ref.value;
                        default -> ref.value;
                    };
                    transform(bits, op, out);
                }
            }
        }
    }

    // Decodes raw memory bits into the operand's size and kind, producing an integer or float value.
    static void transform(int bits, Operand op, V out) {
        // Memory bits arrive already masked by Ref.update; this step reshapes them by size.
        switch (op.size) {
            case S8 -> bits &= 0xFF;
            case S16 -> bits &= 0xFFFF;
            case S24 -> bits &= 0xFFFFFF;
            case LOW -> bits &= 0x0F;
            // Ref.update kept bits 4 to 7 under the 0xF0 mask, so 0xA7 becomes 0x0A here.
            case HIGH -> bits = (bits >>> 4) & 0x0F;
            // Counts the set bits of the low byte: 0xB1 gives 4.
            case BITCOUNT -> bits = Integer.bitCount(bits & 0xFF);
            // Swaps the two bytes, so 0x1234 becomes 0x3412. S24BE turns 0x123456 into 0x563412.
            case S16BE -> bits = ((bits & 0xFF00) >>> 8) | ((bits & 0x00FF) << 8);
            case S24BE -> bits = ((bits & 0xFF0000) >>> 16) | (bits & 0x00FF00)
                    | ((bits & 0x0000FF) << 16);
            case S32BE -> bits = Integer.reverseBytes(bits);
            case FLOAT -> { out.fl(Float.intBitsToFloat(bits)); return; }
            case MBF32, MBF32LE -> { out.fl(mbf(bits, op.size == MBF32)); return; }
            case FLOATBE -> { out.fl(Float.intBitsToFloat(Integer.reverseBytes(bits))); return; }
            case DOUBLE32, DOUBLE32BE -> {
                // The 32 bits become the high half of a double with a zeroed low half. For
                // example, 0x3FF00000 decodes as 1.0.
                long raw = (long) (op.size == DOUBLE32 ? bits : Integer.reverseBytes(bits)) << 32;
                out.fl((float) Double.longBitsToDouble(raw));
                return;
            }
            default -> {
                // Sizes BIT0 to BIT7 shift the selected bit down to bit 0, so the value is 0 or 1.
                if (op.size >= BIT0 && op.size <= BIT7) {
                    bits = (bits >>> (op.size - BIT0)) & 1;
                }
            }
        }
        if (op.kind == BCD) {
            // Each nibble counts as one decimal digit, weighted by a power of ten. With S16,
            // 0x1234 gives 4 + 3*10 + 2*100 + 1*1000 = 1234. Sizes not listed keep their bits
            // unchanged.
            int result = 0, digits = switch (op.size) {
                case S8 -> 2;
                case S16, S16BE -> 4;
                case S24, S24BE -> 6;
                case S32, S32BE -> 8;
                default -> 0;
            };
            if (digits > 0) {
                for (int d = 0, mul = 1; d < digits; d++, mul *= 10) {
                    result += ((bits >>> (4 * d)) & 0x0F) * mul;
                }
                bits = result;
            }
        } else if (op.kind == INVERTED) {
            // Inverts only the bits the size covers: S8 0x0F becomes 0xF0, and any single-bit or
            // other size flips bit 0.
            bits ^= switch (op.size) {
                case S8 -> 0xFF;
                case S16, S16BE -> 0xFFFF;
                case S24, S24BE -> 0xFFFFFF;
                case S32, S32BE -> -1;
                case LOW, HIGH -> 0x0F;
                default -> 1;
            };
        }
        out.u(bits);
    }

    private static float mbf(int bits, boolean big) {
        int mantissa, exponent;
        boolean sign;
        if (big) {
            // In this layout the low byte is the exponent, bit 15 is the sign, and the mantissa is
            // rebuilt from the high byte, the next byte and the low 7 bits of byte 1.
            mantissa = ((bits & 0xFF000000) >>> 24) | ((bits & 0x00FF0000) >>> 8)
                    | ((bits & 0x00007F00) << 8);
            exponent = (bits & 0x000000FF) - 0x81;
            sign = (bits & 0x00008000) != 0;
        } else {
            // In this layout the top byte is the exponent, bit 23 is the sign, and the low 23 bits
            // are the mantissa.
            mantissa = bits & 0x007FFFFF;
            exponent = (bits >>> 24) - 0x81;
            sign = (bits & 0x00800000) != 0;
        }
        // An exponent byte of 0 with an empty mantissa is zero, keeping the sign.
        if (mantissa == 0 && exponent == -129) {
            return sign ? -0f : 0f;
        }
        // The implicit leading 1 is restored, so the value is (1 + mantissa / 2^23) * 2^exponent.
        // For example, 0x81400000 in the second layout gives 1.5.
        double value = (mantissa | 0x00800000) / (double) (1 << 23) * Math.pow(2, exponent);
        return (float) (sign ? -value : value);
    }

    /**
     * Parses a trigger string into a Trigger.
     */
    static Trigger parse(String trigger) {
        // The core group is parsed first; if the text starts with 'S', the core is empty.
        Parser parser = new Parser(trigger);
        Group core = parser.group();
        Trigger result = new Trigger(core);
        // Each alternate begins with 'S' or 's'. After the last alternate, the cursor must be at
        // the end of the text.
        while (parser.at < parser.s.length()
                && (parser.s.charAt(parser.at) == 'S' || parser.s.charAt(parser.at) == 's')) {
            parser.at++;
            result.alts.add(parser.group());
        }
        if (parser.at != parser.s.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.s.charAt(parser.at)
                    + "' at " + parser.at);
        }
        // Refs keep their parse order, which frame relies on to refresh pointer bases before the
        // refs that use them.
        result.refs.addAll(parser.refs);
        // Classification runs only after every group is complete, because it builds chains from
        // the full condition list.
        core.classify();
        for (Group alt : result.alts) {
            alt.classify();
        }
        return result;
    }

    private static final class Parser {
        final String s;
        /**
         * at is the cursor shared by every parse step; each step consumes what it reads.
         */
        int at;
        final List<Ref> refs = new ArrayList<>();
        /**
         * The operand pair of the last condition when it was an add-address, otherwise null. The
         * next condition's memory operands take it as their base.
         */
        Pointer pointer;

        Parser(String trigger) {
            s = trigger;
        }

        /**
         * Returns 0 past the end, which operator() and condition() treat as the end of the text.
         */
        char peek(int ahead) {
            return at + ahead < s.length() ? s.charAt(at + ahead) : 0;
        }

        Group group() {
            Group result = new Group();
            // An empty group is accepted at the end of the text or at an 'S' not followed by ':'.
            if (at < s.length() && (peek(0) != 'S' || peek(1) == ':')) {
                while (true) {
                    result.all.add(condition());
                    if (peek(0) != '_') {
                        break;
                    }
                    at++;
                }
            }
            return result;
        }

        Cond condition() {
            Cond c = new Cond();
            // A letter followed by ':' is a type prefix. Without one, the condition stays STANDARD
            // (0).
            if (peek(0) != 0 && peek(1) == ':') {
                c.type = switch (Character.toUpperCase(peek(0))) {
                    case 'P' -> PAUSE_IF;
                    case 'R' -> RESET_IF;
                    case 'M', 'G' -> MEASURED;
                    case 'Z' -> RESET_NEXT_IF;
                    case 'T' -> TRIGGER;
                    case 'Q' -> MEASURED_IF;
                    case 'A' -> ADD_SOURCE;
                    case 'B' -> SUB_SOURCE;
                    case 'C' -> ADD_HITS;
                    case 'D' -> SUB_HITS;
                    case 'I' -> ADD_ADDRESS;
                    case 'K' -> REMEMBER;
                    case 'N' -> AND_NEXT;
                    case 'O' -> OR_NEXT;
                    default -> throw new IllegalArgumentException("unknown condition type '"
                            + peek(0) + "'");
                };
                at += 2;
            }
            Pointer pending = pointer;
            c.a = operand(pending);
            c.oper = operator();
            if (c.oper == NOP) {
                // A comparison with no operator gets a constant 1, and a modifier gets 0.
                // V.compare treats NOP as true either way.
                c.b = constant(c.modifying() ? 0 : 1);
            } else {
                // A modifier ignores comparison operators: the right operand is still parsed, then
                // replaced by a constant 0.
                if (c.modifying() && c.oper <= NE) {
                    c.oper = NOP;
                }
                c.b = operand(pending);
                if (c.oper == NOP) {
                    c.b = constant(0);
                }
                // A hit target is written as (n) or .n. after the right operand; it is ignored
                // when the operator is NOP.
                if (peek(0) == '(' || peek(0) == '.') {
                    char end = peek(0) == '(' ? ')' : '.';
                    int close = s.indexOf(end, at + 1);
                    if (close < 0) {
                        throw new IllegalArgumentException("unfinished hit count");
                    }
                    // The text is parsed as a long and cast to int, so larger counts keep their
                    // low 32 bits, which the hit checks compare unsigned.
                    c.required = (int) Long.parseLong(s.substring(at + 1, close));
                    at = close + 1;
                    if (c.oper == NOP) {
                        c.required = 0;
                    }
                }
            }
            // The pointer lasts for exactly one following condition. An add-address whose own
            // operand used a pointer yields a chained base.
            pointer = c.type == ADD_ADDRESS ? new Pointer(c.a, c.oper, c.b) : null;
            return c;
        }

        /**
         * Builds the implicit right side used when a condition omits it.
         */
        Operand constant(int n) {
            Operand o = new Operand();
            o.kind = CONST;
            o.num = n;
            return o;
        }

        /**
         * Reads an operator and consumes its characters. At a terminator it returns NOP and leaves
         * the cursor in place.
         */
        int operator() {
            char c = peek(0);
            return switch (c) {
                // Both '=' and '==' mean EQ.
                case '=' -> {
                    at++;
                    if (peek(0) == '=') {
                        at++;
                    }
                    yield EQ;
                }
                // A lone '!' is rejected; only '!=' is accepted.
                case '!' -> {
                    if (peek(1) == '=') {
                        at += 2;
                        yield NE;
                    }
                    throw new IllegalArgumentException("bad operator at " + at);
                }
                case '<' -> {
                    if (peek(1) == '=') {
                        at += 2;
                        yield LE;
                    }
                    at++;
                    yield LT;
                }
                case '>' -> {
                    if (peek(1) == '=') {
                        at += 2;
                        yield GE;
                    }
                    at++;
                    yield GT;
                }
                case '*' -> { at++; yield MULT; }
                case '/' -> { at++; yield DIV; }
                case '&' -> { at++; yield AND; }
                case '^' -> { at++; yield XOR; }
                case '%' -> { at++; yield MOD; }
                case '+' -> { at++; yield ADD; }
                case '-' -> { at++; yield SUB; }
                // These characters end an operand pair without being consumed, so group(), parse
                // and the hit-count code can read them.
                case 0, 'S', '_', ')', '$' -> NOP;
                default -> throw new IllegalArgumentException("bad operator '" + c + "' at " + at);
            };
        }

        Operand operand(Pointer pending) {
            char c = peek(0);
            Operand op = new Operand();
            switch (c) {
                case 'h', 'H' -> {
                    at++;
                    op.kind = CONST;
                    // 'h' starts a hex constant clamped to 32 bits, so h1FFFFFFFF gives
                    // 0xFFFFFFFF.
                    op.num = (int) Math.min(0xFFFFFFFFL, number(16));
                    return op;
                }
                case '+', '-', 'v', 'V' -> {
                    if (c == 'v' || c == 'V') {
                        at++;
                    }
                    boolean negative = peek(0) == '-';
                    if (peek(0) == '-' || peek(0) == '+') {
                        at++;
                    }
                    // Signed decimal constants are clamped to Integer.MAX_VALUE before the sign is
                    // applied, so -99999999999 gives -2147483647.
                    long unsigned = Math.min(Integer.MAX_VALUE, number(10));
                    op.kind = CONST;
                    op.num = (int) (negative ? -unsigned : unsigned);
                    return op;
                }
                case 'f', 'F' -> {
                    // A letter after f is a float memory size; otherwise it is a float literal.
                    if (Character.isLetter(peek(1))) {
                        return memory(op, pending);
                    }
                    at++;
                    op.kind = FP;
                    // The literal may have a sign, digits and dots; Float.parseFloat rejects
                    // malformed text such as 1.2.3.
                    int start = at;
                    if (peek(0) == '-' || peek(0) == '+') {
                        at++;
                    }
                    while (Character.isDigit(peek(0)) || peek(0) == '.') {
                        at++;
                    }
                    op.floatNum = Float.parseFloat(s.substring(start, at));
                    return op;
                }
                case '{' -> {
                    int close = s.indexOf('}', at);
                    // {recall} is the only variable accepted.
                    if (close < 0 || !s.substring(at + 1, close).equals("recall")) {
                        throw new IllegalArgumentException("unknown variable");
                    }
                    at = close + 1;
                    op.kind = RECALL;
                    return op;
                }
                default -> {
                    // A digit starts a decimal constant unless it begins a 0x memory address.
                    if (Character.isDigit(c) && !(c == '0' && (peek(1) == 'x' || peek(1) == 'X'))) {
                        op.kind = CONST;
                        op.num = (int) Math.min(0xFFFFFFFFL, number(10));
                        return op;
                    }
                }
            }
            return memory(op, pending);
        }

        /**
         * Reads an optional d, p, b or ~ prefix, then either 0x with a size letter or f with a
         * float size letter, then the hex address.
         */
        Operand memory(Operand op, Pointer pending) {
            op.kind = switch (peek(0)) {
                case 'd', 'D' -> DELTA;
                case 'p', 'P' -> PRIOR;
                case 'b', 'B' -> BCD;
                case '~' -> INVERTED;
                default -> ADDRESS;
            };
            // The ADDRESS kind has no prefix, so only the other kinds consume a character.
            if (op.kind != ADDRESS) {
                at++;
            }
            // None of the size letters is a hex digit, so the size can be told apart from the
            // address.
            if (peek(0) == '0' && (peek(1) == 'x' || peek(1) == 'X')) {
                at += 2;
                char size = peek(0);
                int found = switch (Character.toUpperCase(size)) {
                    case ' ' -> S16;
                    case 'G' -> S32BE;
                    case 'H' -> S8;
                    case 'I' -> S16BE;
                    case 'J' -> S24BE;
                    case 'K' -> BITCOUNT;
                    case 'L' -> LOW;
                    // M to T select a single bit.
                    case 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T' ->
                            BIT0 + (Character.toUpperCase(size) - 'M');
                    case 'U' -> HIGH;
                    case 'W' -> S24;
                    case 'X' -> S32;
                    default -> -1;
                };
                // Without a size letter, a hex digit right after 0x means a 16-bit read starting
                // at that digit, so 0x1234 is S16 at 0x1234. A space also selects S16 and is
                // consumed.
                if (found < 0) {
                    if (Character.digit(size, 16) < 0) {
                        throw new IllegalArgumentException("bad memory size '" + size + "'");
                    }
                    found = S16;
                } else {
                    at++;
                }
                op.size = found;
            } else if (peek(0) == 'f' || peek(0) == 'F') {
                at++;
                op.size = switch (Character.toUpperCase(peek(0))) {
                    case 'F' -> FLOAT;
                    case 'M' -> MBF32;
                    case 'L' -> MBF32LE;
                    case 'B' -> FLOATBE;
                    case 'H' -> DOUBLE32;
                    case 'I' -> DOUBLE32BE;
                    default -> throw new IllegalArgumentException("bad float size");
                };
                at++;
            } else {
                throw new IllegalArgumentException("bad operand at " + at);
            }
            // The address is clamped to 32 bits. The Ref records the pending pointer so that
            // Ref.update can add the base to it.
            long address = number(16);
            Ref ref = new Ref(address, op.size, pending);
            refs.add(ref);
            op.ref = ref;
            return op;
        }

        /**
         * Requires at least one digit and stops at the first character that is not a digit in the
         * radix.
         */
        long number(int radix) {
            int start = at;
            while (Character.digit(peek(0), radix) >= 0) {
                at++;
            }
            if (start == at) {
                throw new IllegalArgumentException("number expected at " + start);
            }
            String digits = s.substring(start, at);
            // More than ten digits give 0xFFFFFFFF without parsing, so Long.parseLong never sees a
            // string that could overflow. Shorter strings are clamped to 32 bits.
            return digits.length() > 10 ? 0xFFFFFFFFL
                    : Math.min(0xFFFFFFFFL, Long.parseLong(digits, radix));
        }
    }
}
