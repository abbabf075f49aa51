// Start-up screen asking whether to enable sound; Main.startApp waits until it is answered.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shown before the game's own text renderer is loaded, so it asks with pictograms only: a speaker
 * in the middle, a tick over the left soft key and a cross over the right one. Yes (left soft key
 * -6, or select -5, or a touch in the bottom-left corner) sets soundOn, which Main.run turns
 * into sound and music on; No (right soft key -7, or a touch in the bottom-right corner) leaves
 * them off. Either answer sets answered.
 */
final class SoundQuestion extends Canvas {

	static boolean soundOn = false;
	// Read by Main.startApp in a busy loop on another thread.
	volatile boolean answered = false;

	/** previous is the displayable current before the game; GameScreen.start replaces this screen. */
	SoundQuestion(MIDlet midlet, Displayable previous) {
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		int cx = w / 2;
		int cy = h / 2;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// Speaker with two sound waves.
		g.setColor(0xFFFFFF);
		g.fillRect(cx - 14, cy - 5, 8, 10);
		g.fillTriangle(cx - 6, cy - 5, cx + 2, cy - 13, cx + 2, cy + 13);
		g.fillTriangle(cx - 6, cy - 5, cx + 2, cy + 13, cx - 6, cy + 5);
		g.drawArc(cx - 6, cy - 8, 16, 16, -45, 90);
		g.drawArc(cx - 12, cy - 14, 28, 28, -45, 90);
		// Tick (yes) at the left soft key, cross (no) at the right one.
		g.setColor(0x00C000);
		for (int d = 0; d < 2; d++) {
			g.drawLine(6, h - 13 + d, 10, h - 8 + d);
			g.drawLine(10, h - 8 + d, 18, h - 18 + d);
		}
		g.setColor(0xE00000);
		for (int d = 0; d < 2; d++) {
			g.drawLine(w - 18 + d, h - 18, w - 8 + d, h - 8);
			g.drawLine(w - 8 + d, h - 18, w - 18 + d, h - 8);
		}
	}

	protected final void keyPressed(int key) {
		if (key == -6 || key == -5) {
			answer(true);
		} else if (key == -7) {
			answer(false);
		}
	}

	// Touches in the bottom corners act as the soft keys, as in GameScreen.
	protected final void pointerPressed(int x, int y) {
		if (y > getHeight() - 40) {
			if (x < 40) {
				answer(true);
			} else if (x > getWidth() - 40) {
				answer(false);
			}
		}
	}

	private void answer(boolean yes) {
		if (!answered) {
			soundOn = yes;
			answered = true;
		}
	}
}
