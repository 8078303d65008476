/*
 * Runs WLUnifiedSequencerListener against a real Java Sound sequencer. System.out is redirected
 * into a buffer, so the test can read what the stub link prints. play registers the listener,
 * starts its polling and then starts the sequencer. waitFor retries a condition for about ten
 * seconds. Polling threads are found by their name, WL-Sequencer- followed by the id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A one-second sequence with a marker at half a second; the stub link prints to out. */
public class WLUnifiedSequencerListenerTest {
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Sequencer seq;

    @Before
    public void setUp() throws Exception {
        // Autoflush is on, so each println reaches the buffer before a waitFor check reads it;
        // tearDown puts the real stdout back.
        System.setOut(new PrintStream(out, true));
        seq = MidiSystem.getSequencer(false);
        seq.open();
        // At 96 ticks per quarter and the sequencer's default 120 BPM, a quarter lasts half a
        // second, so tick 96 is 0.5 s and tick 192 is 1 s.
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        // The bytes include a quote and a backslash, both of which would need escaping inside an
        // expression string.
        byte[] data = {'a', '"', 'b', '\\'};
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new MetaMessage(6, data, 4), 96));
        // Type 0x2F (47) is end of track; with length 0 it carries no data, and at tick 192 it
        // sets the sequence length.
        track.add(new MidiEvent(new MetaMessage(0x2F, data, 0), 192));
        seq.setSequence(sequence);
    }

    @After
    public void tearDown() {
        seq.close();
        System.setOut(stdout);
    }

    private WLUnifiedSequencerListener play(int id) {
        WLUnifiedSequencerListener listener = new WLUnifiedSequencerListener(id, seq, 10);
        seq.addMetaEventListener(listener);
        listener.start();
        seq.start();
        return listener;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries of 10 ms each, after which a failing assert ends the test instead of letting
        // it hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static Stream<Thread> pollers(int id) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("WL-Sequencer-" + id));
    }

    @Test
    public void playingSendsPositionsMetaAndEndOfTrack() throws Exception {
        // A poller named for id 1 shows up as BLOCKED while this block holds the listener's
        // monitor, which shows that polling locks on the listener too.
        synchronized (play(1)) { // as a meta event being sent: polling must wait for the link
            waitFor(() -> pollers(1).anyMatch(t -> t.getState() == Thread.State.BLOCKED));
        }
        waitFor(() -> out.toString().contains("EndOfTrack"));
        String callback = "Sound`SequencerCallback[1]";
        // Position values depend on timing, so they are checked only as a prefix and then removed
        // before the exact comparison.
        assertTrue(out.toString().startsWith(callback + "[\"Position\"]["));
        assertEquals(callback + "[\"Meta\"][6, \"YSJiXA==\"]\n" + callback + "[\"Meta\"][47, \"\"]\n"
                + callback + "[\"EndOfTrack\"][0]\n", out.toString().replaceAll(".*Position.*\n", ""));
        // After end of track the sequencer has stopped and been rewound to tick 0.
        assertFalse(seq.isRunning());
        assertEquals(0, seq.getTickPosition());
    }

    @Test
    public void stopEndsPollingAndSendsNoLaterMeta() throws Exception {
        WLUnifiedSequencerListener listener = play(2);
        waitFor(() -> out.toString().contains("Position"));
        listener.stop();
        waitFor(() -> pollers(2).count() == 0);
        out.reset();
        // Listener 4 is never started, but it still gets meta events; its EndOfTrack line shows
        // that playback has finished.
        seq.addMetaEventListener(new WLUnifiedSequencerListener(4, seq, 10));
        waitFor(() -> out.toString().contains("EndOfTrack"));
        assertFalse(out.toString().contains("[2]"));
    }

    @Test
    public void closingTheSequencerEndsTheOnePollingThread() throws Exception {
        // start is called a second time, and exactly one poller must exist; closing without stop
        // must still end that poller.
        play(3).start();
        assertEquals(1, pollers(3).count());
        seq.close();
        waitFor(() -> pollers(3).count() == 0);
    }
}
