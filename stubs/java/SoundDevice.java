/*
 * A stand-in sound device for the tests: no sound is output. The build machines have no audio
 * device, so javax.sound.sampled finds no line and MicroEmulator's players cannot open. This mixer
 * hands out clips that take the audio data, run for the time the data lasts (times the loops) and
 * then stop, as a device's clips do, with the same events. Registered through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider (stubs/resources).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDevice extends MixerProvider {
	static final Device DEVICE = new Device();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {DEVICE.getMixerInfo()};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != DEVICE.getMixerInfo()) {
			throw new IllegalArgumentException("not this device: " + info);
		}
		return DEVICE;
	}

	/** A mixer with clips only, as many as asked for. */
	static class Device implements Mixer {
		private final Mixer.Info info = new Mixer.Info("Stand-in", "tests", "no sound is output", "1") {
		};
		private final Line.Info clipInfo = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo() {
			return info;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {clipInfo};
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("only clips: " + info);
			}
			return new StandInClip();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("no synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		/**
		 * The mixer's open and close do nothing, and isOpen answers true even before open, unlike
		 * a Java Sound line, whose isOpen is false until it has been opened.
		 */
		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners on the mixer are dropped, so its OPEN and CLOSE events never reach them as
		 * they would on a Java Sound line.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/**
	 * Keeps the data it was opened with; started, it runs for the data's length times the plays
	 * (loop(n) plays n + 1 times, loop(LOOP_CONTINUOUSLY) till stopped), then stops with a STOP
	 * event. A closed clip does not start.
	 */
	static class StandInClip implements Clip {
		private final Vector listeners = new Vector();
		private AudioFormat format;
		private byte[] data;
		private boolean open;
		private boolean running;
		private int loops;
		/** Tells a run's timer whether its run is still the current one. */
		private int run;

		public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			byte[] bytes = out.toByteArray();
			open(stream.getFormat(), bytes, 0, bytes.length);
		}

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			synchronized (this) {
				this.format = format;
				this.data = new byte[length];
				System.arraycopy(data, offset, this.data, 0, length);
				open = true;
			}
			send(LineEvent.Type.OPEN);
		}

		public void open() {
			throw new IllegalArgumentException("a clip opens with its data");
		}

		public void loop(int count) {
			synchronized (this) {
				loops = count;
			}
			start();
		}

		public void start() {
			final int current;
			final long millis;
			synchronized (this) {
				if (!open || running) {
					return;
				}
				running = true;
				current = ++run;
				millis = loops == LOOP_CONTINUOUSLY ? -1 : getMicrosecondLength() * (loops + 1) / 1000;
			}
			send(LineEvent.Type.START);
			if (millis < 0) {
				return;
			}
			Thread timer = new Thread("stand-in clip") {
				public void run() {
					try {
						Thread.sleep(millis);
					} catch (InterruptedException e) {
					}
					synchronized (StandInClip.this) {
						if (run != current || !running) {
							return;
						}
						running = false;
					}
					send(LineEvent.Type.STOP);
				}
			};
			timer.setDaemon(true);
			timer.start();
		}

		public void stop() {
			synchronized (this) {
				if (!running) {
					return;
				}
				running = false;
			}
			send(LineEvent.Type.STOP);
		}

		public void close() {
			stop();
			synchronized (this) {
				if (!open) {
					return;
				}
				open = false;
			}
			send(LineEvent.Type.CLOSE);
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized boolean isActive() {
			return running;
		}

		public synchronized boolean isOpen() {
			return open;
		}

		/** The listeners are told outside the lock: MicroEmulator's player closes the clip on STOP. */
		private void send(LineEvent.Type type) {
			Vector copy = (Vector) listeners.clone();
			for (int i = 0; i < copy.size(); i++) {
				((LineListener) copy.elementAt(i)).update(new LineEvent(this, type, 0));
			}
		}

		public void addLineListener(LineListener listener) {
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}

		public void removeLineListener(LineListener listener) {
			listeners.removeElement(listener);
		}

		public synchronized int getFrameLength() {
			return data == null ? 0 : data.length / format.getFrameSize();
		}

		public synchronized long getMicrosecondLength() {
			return data == null ? 0 : (long) (getFrameLength() * 1000000.0 / format.getFrameRate());
		}

		public AudioFormat getFormat() {
			return format;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Clip.class);
		}

		/**
		 * Position and loop points are ignored here. Every start and every loop runs the whole
		 * data, and the frame and microsecond positions stay 0. A Java Sound clip moves its
		 * position as it plays and loops between its loop points.
		 */
		public void setFramePosition(int frames) {
		}

		public void setMicrosecondPosition(long microseconds) {
		}

		public void setLoopPoints(int start, int end) {
		}

		/**
		 * drain returns at once, where Java Sound's drain blocks until the queued data has played.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public int getBufferSize() {
			return data == null ? 0 : data.length;
		}

		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return 0;
		}

		public long getLongFramePosition() {
			return 0;
		}

		public long getMicrosecondPosition() {
			return 0;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}
	}
}
