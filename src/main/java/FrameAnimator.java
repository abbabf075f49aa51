// Frame animator for a SpriteSheet (the police face): steps through the sheet's frames.
import javax.microedition.lcdui.Graphics;

final class FrameAnimator {

	private SpriteSheet sheet;
	/** Current frame, 1-based as SpriteSheet.drawFrame counts them; 0 draws nothing. */
	byte frame;
	private boolean loop;
	private boolean reverse;

	FrameAnimator(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	/** The sheet holds one sequence, so anim is not used; the run restarts at its first frame. */
	final void setAnimation(int anim, boolean loop, boolean reverse) {
		this.loop = loop;
		this.reverse = reverse;
		frame = (byte) (reverse ? sheet.frameCount : 1);
	}

	/** One frame step; at the end the run wraps when looping and otherwise holds its last frame. */
	final void tick() {
		int next = frame + (reverse ? -1 : 1);
		if (next < 1 || next > sheet.frameCount) {
			if (!loop) {
				return;
			}
			next = reverse ? sheet.frameCount : 1;
		}
		frame = (byte) next;
	}

	final void paintAt(Graphics g, int x, int y) {
		sheet.drawFrame(g, x, y, frame, (byte) 0);
	}
}
