/*
 * Stand-in for the microphone, a device that Robolectric does not have. It is an
 * AudioRecordSource for Robolectric's ShadowAudioRecord: it plays a 16-bit PCM file
 * (8000 Hz mono, raw little-endian samples) into the app at the pace a microphone
 * gives them, 16000 bytes a second, and silence once the file has ended or when no
 * file is given. Set it with ShadowAudioRecord.setSourceProvider(record -> mic).
 */
package microphone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import org.robolectric.shadows.ShadowAudioRecord;

public class FileMicrophone implements ShadowAudioRecord.AudioRecordSource {
	private static final int BYTES_PER_SECOND = 16000;

	private final InputStream samples;

	/** @param file the raw samples to play, or null for silence */
	public FileMicrophone(File file) throws IOException {
		samples = file == null ? InputStream.nullInputStream() : new FileInputStream(file);
	}

	@Override
	public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
		try {
			Thread.sleep(size * 1000L / BYTES_PER_SECOND);
			int read = samples.readNBytes(buffer, offset, size);
			Arrays.fill(buffer, offset + read, offset + size, (byte) 0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return size;
	}
}
