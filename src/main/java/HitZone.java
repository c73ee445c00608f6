/**
 * Holds a rectangular hit area given as position and size; setBounds stores it and makes it active
 * with stateIndex 0, while -1 means inactive.
 */
public final class HitZone extends Sprite {
	
	static int counter;
	static short[] offsets;
	
	public HitZone() {
		stateIndex = -1;
	}

	public final void setBounds(int xOrigin, int yOrigin, int x, int y, int width, int height) {
		originX = xOrigin;
		originY = yOrigin;
		posX = x;
		posY = y;
		this.width = width;
		this.height = height;
		frame = 0;
		stateIndex = 0;
	}
	
	public final int[] getBounds() {
		return new int[]{posX, posY, width, height};
	}
	
	public final boolean isActive() {
		if (stateIndex != -1) {
			return true;
		}
		return false;
	}

}
