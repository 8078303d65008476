/*
 * Reports a MIDI sequencer's playback to a Wolfram kernel by evaluating Sound`SequencerCallback
 * expressions over the J/Link link. A daemon thread polls the playback position every intervalMs
 * while the sequencer plays. Meta events delivered to meta are forwarded the same way. An
 * end-of-track event also stops and rewinds the sequencer. Both paths lock on this, so the link is
 * never used by two threads at once.
 */
import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.StdLink;

import java.lang.ref.WeakReference;
import java.util.Base64;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequencer;

public class WLUnifiedSequencerListener implements Runnable, MetaEventListener {
    private int id;
    /**
     * Held weakly: once it is cleared or collected, the poll loop ends and stop skips
     * deregistration.
     */
    private final WeakReference<Sequencer> sequencerRef;

    private final int intervalMs;
    /**
     * Volatile so the poll thread sees stop's write without taking the lock.
     */
    private volatile boolean running = false;
    private Thread thread;

    public WLUnifiedSequencerListener(int id, Sequencer sequencer, int intervalMs) {
        this.id = id;
        this.sequencerRef = new WeakReference<>(sequencer);
        this.intervalMs = intervalMs;
    }

    public synchronized void start() {
        // Repeated calls while a thread exists do not start a second poller.
        if (thread != null) return;
        running = true;
        thread = new Thread(this, "WL-Sequencer-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            // Interrupting wakes the thread from its sleep, so it exits without waiting out a full
            // interval.
            thread.interrupt();
            thread = null;
        }
        Sequencer seq = sequencerRef.get();
        if (seq != null) seq.removeMetaEventListener(this);
        sequencerRef.clear();
    }

    @Override
    public void run() {
        try {
            KernelLink link = StdLink.getLink();
            while (running) {
                Sequencer seq = sequencerRef.get();
                if (seq == null || !seq.isOpen()) break;
                if (seq.isRunning()) {
                    long micros = seq.getMicrosecondPosition();
                    // For example, id 3 at 1500000 µs gives
                    // Sound`SequencerCallback[3]["Position"][1500000].
                    String expr = "Sound`SequencerCallback[" + id + "][\"Position\"][" + micros + "]";
                    // meta holds the same monitor, so its evaluate/discardAnswer pairs cannot
                    // interleave with these.
                    synchronized (this) {
                        link.evaluate(expr);
                        link.discardAnswer();
                    }
                }
                Thread.sleep(intervalMs);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
        }
    }

    @Override
    public synchronized void meta(MetaMessage meta) {
        try {
            KernelLink link = StdLink.getLink();

            int type = meta.getType();
            byte[] data = meta.getData();
            // Base64 lets arbitrary meta bytes sit inside the quoted string literal without
            // escaping.
            String dataB64 = Base64.getEncoder().encodeToString(data);

            String metaExpr = "Sound`SequencerCallback[" + id + "][\"Meta\"][" + type + ", \"" + dataB64 + "\"]";
            link.evaluate(metaExpr);
            link.discardAnswer();

            // 0x2F is the MIDI end-of-track meta event: stop and rewind
            if (type == 0x2F) {
                Sequencer seq = sequencerRef.get();
                if (seq != null) {
                    seq.stop();
                    // Rewinding to tick 0 makes the next start play from the beginning.
                    seq.setTickPosition(0);
                    String endExpr = "Sound`SequencerCallback[" + id + "][\"EndOfTrack\"][0]";
                    link.evaluate(endExpr);
                    link.discardAnswer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
