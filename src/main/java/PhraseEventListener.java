/*
 * Receives track events and ignores them; initPhrase attaches one per track.
 */
import com.gcjsp.v10.sound.SoundTrackListener;

public class PhraseEventListener implements SoundTrackListener {
	public void eventOccurred(int eventType) {

	}

}
