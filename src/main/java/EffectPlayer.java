/*
 * Plays short sprite animations from static tables that loadEffects fills from "/data/effect",
 * along with eight images; it must run before any instance is started or painted. start arms an
 * instance with an effect, a position and a variant, and the variant also picks sequence 0 or 1.
 * Each paint call draws the current step's parts relative to the camera, then advances one step.
 * After the last step stateIndex returns to -1, which paint and isPlaying treat as idle.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectPlayer extends Sprite {

	/**
	 * Per effect, the frame arrays passed to GameUtil's draw calls, addressed by a one-based frame
	 * id; entry 2 is also subtracted when variant 0 mirrors a part.
	 */
	private static short[][][] effectFrames;
	/**
	 * Per effect and group, parts of four shorts each: signed image index, signed frame id, x
	 * offset, y offset, so a group of 8 shorts draws 2 parts.
	 */
	private static short[][][] effectOffsets;
	private static short[][][] effectSequences;
	private static Image[] effectImages = new Image[8];
	
	private short[] sequence;
	
	private int effectId;
	private int variant;

	public EffectPlayer() {
		stateIndex = -1;
	}

	public final void start(int effectId, int x, int y, int variant) {
		frame = 0;
		stateIndex = 0;
		this.effectId = effectId;
		posX = x;
		posY = y;
		this.variant = variant;
		// Variants 0 and 1 play sequence 0, and any other variant reads sequence 1.
		if (variant == 0 || variant == 1)
			sequence = effectSequences[this.effectId][0];
		else
			sequence = effectSequences[this.effectId][1];
		if (effectId == 6) Camera.shakeScreen(2, 4);
	}
	
	public final void paint(Graphics graphics) {
		if (stateIndex != -1) {
			short groupId = sequence[frame];
			short[] group = effectOffsets[effectId][groupId];
			for (int i = 0; i < group.length >> 2; i++) {
				short spriteId = effectOffsets[effectId][groupId][(i << 2) + 1];
				short[] currentSprite = effectFrames[effectId][Math.abs(spriteId) - 1];
				
				// the signs of the first two entries select the transform
				int rotateValue = 0;
				short currentRotate = effectOffsets[effectId][groupId][i << 2];
				
				// Example: entries -2 and -5 give 3, -2 and 5 give 2, and 2 and -5 give 1; an
				// image index of 0 with a negative frame id falls through to 0.
				if (currentRotate < 0 &&
					effectOffsets[effectId][groupId][(i << 2) + 1] < 0) {
					rotateValue = 3;
				} else if (currentRotate < 0 && 
						   effectOffsets[effectId][groupId][(i << 2) + 1] > 0) {
					rotateValue = 2;
				} else if (effectOffsets[effectId][groupId][i << 2] > 0 &&
						   effectOffsets[effectId][groupId][(i << 2) + 1] < 0) {
					rotateValue = 1;
				} else {
					rotateValue = 0;
				}
				
				// The image is chosen by the absolute first entry, which has to fall within 0..7
				// to index effectImages.
				int imageIndex = Math.abs(effectOffsets[effectId][groupId][i << 2]);
				Image sourceImage;
				if ((sourceImage = effectImages[imageIndex]) != null) {
					switch (variant) {
					// Variant 0 subtracts the x offset and the frame's entry 2, placing the part
					// on the other side of posX. Variants 1 to 3 add the offset, and any other
					// variant draws nothing.
					case 0:
						GameUtil.drawFrameFlipH(graphics, currentSprite, posX - Camera.cameraX - effectOffsets[effectId][groupId][(i << 2) + 2] - currentSprite[2], posY - Camera.cameraY + effectOffsets[effectId][groupId][(i << 2) + 3], rotateValue, sourceImage);
						break;
					case 1:
					case 2:
						GameUtil.drawFrame(graphics, currentSprite, posX - Camera.cameraX + effectOffsets[effectId][groupId][(i << 2) + 2], posY - Camera.cameraY + effectOffsets[effectId][groupId][(i << 2) + 3], rotateValue, sourceImage);
						break;
					case 3:
						GameUtil.drawFrameFlipV(graphics, currentSprite, posX - Camera.cameraX + effectOffsets[effectId][groupId][(i << 2) + 2], posY - Camera.cameraY + effectOffsets[effectId][groupId][(i << 2) + 3], rotateValue, sourceImage);
						break;
					}
				}
				else
					System.out.println("image not found = " + effectOffsets[effectId][groupId][i << 2]);
			}
			// Advancing only after drawing means the last step is still shown once; with a
			// sequence of 3, three calls draw steps 0, 1 and 2, and then frame stays at 2 and
			// stateIndex becomes -1.
			frame++;
			if (frame >= sequence.length) {
				frame = sequence.length - 1;
				stateIndex = -1;
			}
		}
	}
	
	public final boolean isPlaying() {
		if (stateIndex != -1) {
			return true;
		}
		return false;
	}
	
	public static void loadEffects() {
		try {
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/data/effect"));
            // Each table is an int count, then per entry an int count, then per sub-entry an int
            // length followed by that many shorts.
            effectFrames = new short[stream.readInt()][][];
            for (int i = 0; i < effectFrames.length; i++) {
                effectFrames[i] = new short[stream.readInt()][];
                for (int j = 0; j < effectFrames[i].length; j++) {
                    effectFrames[i][j] = new short[stream.readInt()];
                    for (int k = 0; k < effectFrames[i][j].length; k++) {
                        effectFrames[i][j][k] = stream.readShort();
                    }
                }
            }
            effectOffsets = new short[stream.readInt()][][];
            for (int i = 0; i < effectOffsets.length; i++) {
                effectOffsets[i] = new short[stream.readInt()][];
                for (int j = 0; j < effectOffsets[i].length; j++) {
                    effectOffsets[i][j] = new short[stream.readInt()];
                    for (int k = 0; k < effectOffsets[i][j].length; k++) {
                        effectOffsets[i][j][k] = stream.readShort();
                    }
                }
            }
            
            effectSequences = new short[stream.readInt()][][];
            for (int i = 0; i < effectSequences.length; i++) {
                effectSequences[i] = new short[stream.readInt()][];
                for (int j = 0; j < effectSequences[i].length; j++) {
                    effectSequences[i][j] = new short[stream.readInt()];
                    for (int k = 0; k < effectSequences[i][j].length; k++) {
                        effectSequences[i][j][k] = stream.readShort();
                    }
                }
            }
            
            stream.close();
        } catch (Exception e) {
            // A failed read only prints, leaving the tables partly built, and the images below
            // still load.
            System.out.println("load_Effects_Data_error" + e);
        }
        
		for (int i = 0; i < effectImages.length; i++)
			effectImages[i] = GameUtil.loadImage("/effects/"+i+".png");
	}
}
