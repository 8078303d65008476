// Does the kernel's part: plays FILE.mid through WLUnifiedSequencerListener.
// java -cp target/classes example/PlayMidi.java FILE.mid ID INTERVAL_MS
import java.io.File;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class PlayMidi {
    public static void main(String[] args) throws Exception {
        // false gives a sequencer that is not connected to the default synthesizer or to any other
        // device.
        Sequencer sequencer = MidiSystem.getSequencer(false);
        sequencer.open();
        sequencer.setSequence(MidiSystem.getSequence(new File(args[0])));
        int intervalMs = Integer.parseInt(args[2]);
        // The arguments are ID and then interval; the same interval paces the listener's polling
        // and the wait loop below.
        WLUnifiedSequencerListener listener =
                new WLUnifiedSequencerListener(Integer.parseInt(args[1]), sequencer, intervalMs);
        sequencer.addMetaEventListener(listener);
        // The listener is registered and started before playback begins, in the same order the
        // tests use.
        listener.start();
        sequencer.start();
        // The listener rewinds to tick 0 at the end of track; stop() then waits for it to finish.
        while (sequencer.isRunning() || sequencer.getTickPosition() != 0) Thread.sleep(intervalMs);
        // Stopping the listener before closing reverses the order of setup.
        listener.stop();
        sequencer.close();
    }
}
