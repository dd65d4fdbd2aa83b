package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script engine. Scripts come in blocks; a block is one resource (resource number n is the
 * jar entry "/n"). All multi-byte numbers are big-endian, as mkdata.py writes them with s and i.
 *
 * <pre>
 * block   := number:s16  count:u8  script*count  main-code
 * script  := id:s16  length:u16  code[length]
 * </pre>
 *
 * number is the block's resource number. Loading a block (load, loadMarked) registers its scripts
 * under their ids, replacing any script of the same id; runScript also does that and then runs
 * main-code, the bytes after the last script (which may be empty). A script runs when its id is
 * dispatched or an event of that number is queued; its arguments are the dispatch's or event's
 * ints.
 *
 * <p>code is a list of instructions, one opcode byte each followed by its operands:
 * <pre>
 * 0x00            END                      ends the script (so does running off its end)
 * 0x01..0x7f      game command N           MenuScreen.handleCommand(N) reads its operands
 * 0x80 n:o        WAIT n                   waits n frames (update calls); 0: until the next pass
 * 0x81 v:o        UNTIL v                  waits until v is not 0, tested once a pass
 * 0x82 to:u16     JUMP to                  goes on at byte to of the script's code
 * 0x83 a:o c:u8 b:o to:u16   IF a c b      goes on if (a c b) holds, else jumps to byte to;
 *                                          c: 0 ==, 1 !=, 2 &lt;, 3 &lt;=, 4 &gt;, 5 &gt;=, 6 (a &amp; b) != 0
 * 0x84 v:u8 x:o   SET v x                  variable v = x
 * 0x85 v:u8 x:o   ADD v x                  variable v += x
 * 0x86 id:o n:u8 arg:o*n   CALL            runs script id now with n arguments (dispatch)
 * 0x87 id:o n:u8 arg:o*n   EVENT           queues event id with n arguments (addEvent)
 * </pre>
 *
 * An operand o (what readInt reads) is a tag byte and what the tag needs:
 * <pre>
 * 0 x:s8   1 x:s16   2 x:s32      a number
 * 3 v:u8                          script variable v (variables are shared by all scripts)
 * 4 k:u8                          argument k of this run (0 past the last argument)
 * 5                               the value the last command wrote (writeInt) in this run
 * 6 q:u8                          the game's queryValue(q), e.g. 6 1: the screen delay is over
 * </pre>
 * readSmall reads one plain byte (0 to 255). readFlagValue reads one byte f: f below 0x80 is the
 * value f itself, 0x80 + v is the value of variable v.
 *
 * <p>Game commands and their operands (i: operand, s: readSmall byte, f: readFlagValue byte;
 * "-> r" writes the result): 1 iii, 2 i, 3 iiii, 4 ii, 5 ii, 6 iii, 7 i -> r, 8 ii, 9 iiii,
 * 10 iiiii, 11 iiii, 12 ii, 13 ii, 14 iiii, 15 s, 16 s, 17 -, 18 i n:i then n times i, 19 i,
 * 20 ii, 21 ii, 22 ii, 23 ii, 24 iii, 25 iii, 26 ii, 27 -, 28 -, 29 iii, 30 ii, 31 -, 32 iii,
 * 33 i, 34 ii, 35 iii, 36 ii, 37 ii, 38 ii, 39 i, 40 ii, 41 ii -> r, 42 iii, 43 s, 44 iii, 45 i,
 * 46 ii, 47 -, 48 i, 49 i, 50 i, 51 f, 52 f, 53 -, 54 ii, 55 f, 56 ff.
 *
 * <p>A running script is a task. Each process() call is a pass: it starts the queued events,
 * oldest first, then runs every task that is not waiting; update() first counts down the WAIT
 * frames. A script that runs more than the configured number of instructions in one go is held
 * until the next pass.
 * The engine calls the game through the listener that it is created with.
 */
final class CommandReader {

    private static final int END = 0x00;
    private static final int WAIT = 0x80;
    private static final int UNTIL = 0x81;
    private static final int JUMP = 0x82;
    private static final int IF = 0x83;
    private static final int SET = 0x84;
    private static final int ADD = 0x85;
    private static final int CALL = 0x86;
    private static final int EVENT = 0x87;

    /** The id given to a block's main code; no s16 script id can equal it. */
    private static final int MAIN = Integer.MIN_VALUE;

    /** The game: runs the game commands and answers the queries. */
    private final Listener listener;

    /** Script id (Integer) to the Script registered under it. */
    private final Hashtable scripts = new Hashtable();
    /** Block number (Integer) to the Script[] that block registered. */
    private final Hashtable blocks = new Hashtable();
    /** Block numbers (Integer) marked for the next loadMarked / releaseUnmarked. */
    private final Hashtable marks = new Hashtable();

    private Task[] tasks;
    private Pending[] queue;
    /**
     * queue is a ring. The oldest entry is at queueHead and the next free slot is at (queueHead +
     * queueCount) % queue.length.
     */
    private int queueHead;
    private int queueCount;
    private int[] vars;
    private int maxDepth;
    /**
     * steps is the instruction budget of one run (see run).
     */
    private int steps;

    /** How many tasks are running inside one another right now. */
    private int depth;
    /** Counts process() calls, so a pass runs each task at most once. */
    private int pass;
    /** The task whose code the read methods consume. */
    private Task current;

    /** One script: its code is code[start..end). */
    private static final class Script {
        final int id;
        final int block;
        final byte[] code;
        final int start;
        final int end;

        Script(int id, int block, byte[] code, int start, int end) {
            this.id = id;
            this.block = block;
            this.code = code;
            this.start = start;
            this.end = end;
        }
    }

    /** One running script. A free task has no script. */
    private static final class Task {
        Script script;
        int pc;
        int[] args;
        int sleep;
        int result;
        int stamp;
        /** Grows on every start and end, so a run notices when its task was ended under it. */
        int serial;
        boolean running;
    }

    /** A queued start: script, when set, else the script registered under id at start time. */
    private static final class Pending {
        int id;
        Script script;
        int[] args;
    }

    CommandReader(Listener listener) {
        this.listener = listener;
    }

    /** Sizes the engine from config (indices in Defaults). Running scripts and events are lost. */
    void setup(int[] config) {
        // New arrays replace the old ones, so every task and queued event is dropped. Variables
        // start at 0.
        tasks = new Task[config[Defaults.TASKS]];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Task();
        }
        queue = new Pending[config[Defaults.EVENTS]];
        queueHead = 0;
        queueCount = 0;
        vars = new int[config[Defaults.VARIABLES]];
        maxDepth = config[Defaults.DEPTH];
        steps = config[Defaults.STEPS];
    }

    /** Registers the block in data (its scripts) and runs its main code. null is ignored. */
    void runScript(byte[] data) {
        // Fewer than 3 bytes cannot hold the block number and script count.
        if (data == null || data.length < 3) {
            return;
        }
        int number = s16(data, 0);
        int main = install(number, data);
        // main equals data.length when the block has no main code, and then nothing is started.
        if (main < data.length) {
            // The main code gets no arguments. MAIN is never registered in scripts, so if this
            // start has to be queued the Pending carries the Script itself.
            start(new Script(MAIN, number, data, main, data.length), null, 0);
        }
    }

    /** Runs script id now with the first count ints of args. An id with no script does nothing. */
    void dispatch(int id, int[] args, int count) {
        Script script = (Script) scripts.get(new Integer(id));
        if (script != null) {
            start(script, args, count);
        }
    }

    /** Queues event id with the first count ints of args (args may be null when count is 0). */
    void addEvent(int id, int[] args, int count) {
        enqueue(id, null, args, count);
    }

    /** One pass: starts the queued events, then runs every task that is not waiting. */
    void process() {
        pass++;
        // Only the events queued before this pass start now; those they queue wait for the next.
        for (int queued = queueCount; queued > 0 && queueCount > 0; queued--) {
            Task task = freeTask();
            // When no task is free, the loop stops before taking the event off the queue, so it
            // and the events behind it keep their order.
            if (task == null) {
                break;
            }
            Pending p = queue[queueHead];
            queue[queueHead] = null;
            queueHead = (queueHead + 1) % queue.length;
            queueCount--;
            // p.script is null for addEvent starts and for starts whose block was unloaded. Either
            // way the id is looked up now, and an id with no script drops the event.
            Script script = p.script != null ? p.script : (Script) scripts.get(new Integer(p.id));
            if (script != null) {
                // p.args was copied to exactly count ints, so its length is the count.
                begin(task, script, p.args, p.args.length);
                run(task);
            }
        }
        for (int i = 0; i < tasks.length; i++) {
            Task task = tasks[i];
            // stamp != pass skips tasks that already ran in this pass, such as those just started
            // above. running skips a task whose run is still on the stack. A negative sleep counts
            // as awake.
            if (task.script != null && !task.running && task.sleep <= 0 && task.stamp != pass) {
                run(task);
            }
        }
    }

    /** One frame: counts down the waiting tasks, then makes a pass. */
    void update() {
        for (int i = 0; i < tasks.length; i++) {
            Task task = tasks[i];
            // Only update counts sleep down, so process alone never wakes a WAIT of 1 or more.
            // WAIT 3 sets sleep 3; the third update brings it to 0, and that update's pass runs
            // the task.
            if (task.script != null && task.sleep > 0) {
                task.sleep--;
            }
        }
        process();
    }

    /** Loads block n from resource n and registers its scripts, unless it is loaded already. */
    void load(int n) {
        // A loaded block is left alone; install would unload it first and end its running scripts.
        if (blocks.containsKey(new Integer(n))) {
            return;
        }
        byte[] data = ResourceStream.loadBytes(n);
        if (data != null && data.length >= 3) {
            install(n, data);
        }
    }

    /**
     * Marking a block twice is the same as once. Marks last until clearMarks or flush.
     */
    void markBlock(int n) {
        Integer key = new Integer(n);
        marks.put(key, key);
    }

    /** Loads every marked block that is not loaded. */
    void loadMarked() {
        for (Enumeration e = marks.keys(); e.hasMoreElements(); ) {
            load(((Integer) e.nextElement()).intValue());
        }
    }

    /** Unloads every loaded block that is not marked, ending its running scripts. */
    void releaseUnmarked() {
        // unload removes entries from blocks, so the keys are all gathered before any is removed.
        Vector drop = new Vector();
        for (Enumeration e = blocks.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (!marks.containsKey(key)) {
                drop.addElement(key);
            }
        }
        for (int i = 0; i < drop.size(); i++) {
            unload(((Integer) drop.elementAt(i)).intValue());
        }
    }

    void clearMarks() {
        marks.clear();
    }

    /** Ends every running script and drops the queued events; loaded blocks stay. */
    void reset() {
        for (int i = 0; i < tasks.length; i++) {
            // end bumps each serial, so any run of these tasks still on the stack stops before its
            // next instruction.
            end(tasks[i]);
        }
        for (int i = 0; i < queue.length; i++) {
            queue[i] = null;
        }
        queueHead = 0;
        queueCount = 0;
    }

    /** Sets every script variable back to 0. */
    void clear() {
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
    }

    /** Unloads every block and forgets the marks. */
    void flush() {
        Vector all = new Vector();
        // unload removes from blocks, so the keys are copied out first.
        for (Enumeration e = blocks.keys(); e.hasMoreElements(); ) {
            all.addElement(e.nextElement());
        }
        for (int i = 0; i < all.size(); i++) {
            unload(((Integer) all.elementAt(i)).intValue());
        }
        scripts.clear();
        marks.clear();
    }

    // ---- operands, for the game's commands

    /** Reads one operand (see the class comment) of the running script. */
    int readInt() {
        Task task = current;
        byte[] code = task.script.code;
        int tag = code[task.pc++] & 0xff;
        switch (tag) {
        case 0:
            // A tag 0 byte is signed: 0xff reads as -1.
            return code[task.pc++];
        case 1: {
            int value = s16(code, task.pc);
            task.pc += 2;
            return value;
        }
        case 2: {
            // The high half is signed and the low half unsigned. Bytes 00 01 00 02 give 65538; FF
            // FF FF FE give -2.
            int value = s16(code, task.pc) << 16 | u16(code, task.pc + 2);
            task.pc += 4;
            return value;
        }
        case 3:
            // v must be below the variable count (64 by default), or the array access throws.
            return vars[code[task.pc++] & 0xff];
        case 4: {
            int k = code[task.pc++] & 0xff;
            // args always holds exactly the run's argument count, so any k past it reads 0.
            return k < task.args.length ? task.args[k] : 0;
        }
        case 5:
            // begin sets result to 0, so reading it before any write gives 0.
            return task.result;
        case 6:
            return listener.queryValue(code[task.pc++] & 0xff);
        default:
            throw new IllegalStateException("bad operand tag " + tag);
        }
    }

    /** Reads one plain byte, 0 to 255. */
    int readSmall() {
        return current.script.code[current.pc++] & 0xff;
    }

    /** Reads one byte: below 0x80 the value itself, 0x80 + v the value of variable v. */
    int readFlagValue() {
        int f = current.script.code[current.pc++] & 0xff;
        // Only variables 0 to 127 are reachable here. 0x85 reads variable 5, while 0x05 is the
        // value 5.
        return f < 0x80 ? f : vars[f & 0x7f];
    }

    /** Stores a command's result, which the operand tag 5 reads back. */
    void writeInt(int value) {
        // The result belongs to the current task. A script run through CALL writes its own task's
        // result, not the caller's.
        current.result = value;
    }

    // ---- inside

    /**
     * Registers the scripts of block data under block number, replacing an earlier copy of that
     * block, and returns the offset of the block's main code.
     */
    private int install(int number, byte[] data) {
        // Unloading first ends the old copy's tasks and registrations before the new scripts go
        // in.
        unload(number);
        int count = data[2] & 0xff;
        Script[] list = new Script[count];
        int pos = 3;
        for (int i = 0; i < count; i++) {
            int id = s16(data, pos);
            // A script's length is unsigned, so it can be up to 65535 bytes.
            int length = u16(data, pos + 2);
            pos += 4;
            list[i] = new Script(id, number, data, pos, pos + length);
            // A later script of the same id, in this block or another, takes over the id. The
            // earlier one stays only in its block's list.
            scripts.put(new Integer(id), list[i]);
            pos += length;
        }
        blocks.put(new Integer(number), list);
        // pos now points past the last script and equals data.length when there is no main code.
        return pos;
    }

    /** Drops block number's scripts, ends their tasks and forgets their queued starts. */
    private void unload(int number) {
        Script[] list = (Script[]) blocks.remove(new Integer(number));
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                Integer key = new Integer(list[i].id);
                // The id is removed only while it still maps to this block's copy. An id taken
                // over by another block keeps its script.
                if (scripts.get(key) == list[i]) {
                    scripts.remove(key);
                }
            }
        }
        for (int i = 0; i < tasks.length; i++) {
            // This also ends the block's main code, since that carries the block number too.
            if (tasks[i].script != null && tasks[i].script.block == number) {
                end(tasks[i]);
            }
        }
        for (int i = 0; i < queueCount; i++) {
            Pending p = queue[(queueHead + i) % queue.length];
            // Such a queued start falls back to looking up its id when it starts. It may find
            // another block's script under that id, or nothing.
            if (p.script != null && p.script.block == number) {
                p.script = null;
            }
        }
    }

    /** Starts script in a free task and runs it; queues it when no task is free or too deep. */
    private void start(Script script, int[] args, int count) {
        // depth counts runs nested through CALL and commands. At maxDepth (6 by default), or with
        // no task free, the start is queued for a later pass instead of nesting deeper.
        Task task = depth < maxDepth ? freeTask() : null;
        if (task == null) {
            enqueue(script.id, script, args, count);
            return;
        }
        begin(task, script, args, count);
        run(task);
    }

    private void enqueue(int id, Script script, int[] args, int count) {
        Pending p = new Pending();
        p.id = id;
        p.script = script;
        p.args = copy(args, count);
        // This is the slot after the newest entry.
        queue[(queueHead + queueCount) % queue.length] = p;
        queueCount++;
    }

    private Task freeTask() {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].script == null) {
                return tasks[i];
            }
        }
        return null;
    }

    private void begin(Task task, Script script, int[] args, int count) {
        task.script = script;
        task.pc = script.start;
        task.args = copy(args, count);
        task.sleep = 0;
        task.result = 0;
        // The serial changes, so a run of the task's previous script still on the stack sees it
        // and stops.
        task.serial++;
    }

    private void end(Task task) {
        // Ending a free task changes nothing, not even the serial.
        if (task.script != null) {
            task.script = null;
            task.args = null;
            task.serial++;
        }
    }

    /** Runs task until it ends, waits, or uses up its instructions for this pass. */
    private void run(Task task) {
        // current is restored in finally, so after a nested CALL the caller's operand reads use
        // its own task again. This holds even when a command throws.
        Task saved = current;
        int serial = task.serial;
        current = task;
        task.running = true;
        // The stamp keeps process from running this task a second time in the same pass.
        task.stamp = pass;
        depth++;
        try {
            // The loop also stops when the task is ended or restarted under it, for example by a
            // command that unloads its block.
            for (int left = steps; task.serial == serial; left--) {
                Script script = task.script;
                // When the budget is used up, pc is left at the next instruction with sleep 0, so
                // the task goes on at the next pass.
                if (left <= 0) {
                    return;
                }
                // Running off the end of the code ends the script just like END.
                if (task.pc >= script.end) {
                    end(task);
                    return;
                }
                int at = task.pc;
                int op = script.code[task.pc++] & 0xff;
                if (op == END) {
                    end(task);
                    return;
                }
                if (op < 0x80) {
                    // The command reads its own operands through the read methods. It has to
                    // consume exactly those, or the next opcode is read from the wrong byte.
                    listener.handleCommand(op, this);
                    continue;
                }
                switch (op) {
                case WAIT:
                    // WAIT 0 (or less) resumes at the next pass. This pass's stamp keeps the task
                    // from running again now.
                    task.sleep = readInt();
                    return;
                case UNTIL:
                    if (readInt() == 0) {
                        // pc goes back to the UNTIL opcode, so v is read again at every pass until
                        // it is not 0.
                        task.pc = at;
                        return;
                    }
                    break;
                case JUMP:
                    // Jump targets are offsets from the script's start, not from the start of the
                    // block.
                    task.pc = script.start + u16(script.code, task.pc);
                    break;
                case IF: {
                    int a = readInt();
                    int c = readSmall();
                    int b = readInt();
                    // The target is read before the test, so when the condition holds pc already
                    // lies past it.
                    int to = u16(script.code, task.pc);
                    task.pc += 2;
                    if (!holds(a, c, b)) {
                        task.pc = script.start + to;
                    }
                    break;
                }
                case SET: {
                    int v = readSmall();
                    vars[v] = readInt();
                    break;
                }
                case ADD: {
                    int v = readSmall();
                    // ADD wraps around on int overflow.
                    vars[v] += readInt();
                    break;
                }
                case CALL:
                case EVENT: {
                    int id = readInt();
                    int count = readSmall();
                    int[] args = new int[count];
                    for (int k = 0; k < count; k++) {
                        args[k] = readInt();
                    }
                    if (op == CALL) {
                        // CALL runs the other script nested inside this run, and this task goes on
                        // once it returns, unless the task was ended. EVENT starts the script at
                        // the next pass.
                        dispatch(id, args, count);
                    } else {
                        addEvent(id, args, count);
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("bad opcode " + op);
                }
            }
        } finally {
            task.running = false;
            depth--;
            current = saved;
        }
    }

    private static boolean holds(int a, int c, int b) {
        switch (c) {
        case 0:
            return a == b;
        case 1:
            return a != b;
        case 2:
            return a < b;
        case 3:
            return a <= b;
        case 4:
            return a > b;
        case 5:
            return a >= b;
        case 6:
            // Test 6 checks for shared bits: 6 and 4 holds, 6 and 1 does not.
            return (a & b) != 0;
        default:
            throw new IllegalStateException("bad comparison " + c);
        }
    }

    private static int[] copy(int[] args, int count) {
        // args may be null only when count is 0. Otherwise it needs at least count ints.
        int[] out = new int[count];
        if (count > 0) {
            System.arraycopy(args, 0, out, 0, count);
        }
        return out;
    }

    private static int s16(byte[] data, int pos) {
        // The high byte keeps its sign: FF FE gives -2 here, while u16 gives 65534.
        return data[pos] << 8 | data[pos + 1] & 0xff;
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }
}
