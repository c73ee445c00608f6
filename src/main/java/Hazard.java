/*
 * Moving hazards that fly, fall, roll, explode and are drawn from one shared set of tables.
 * loadData must run first: it reads the shape, frame-part, sequence, hit-box and offset tables and
 * the images into static fields that every instance shares. A spawn method then sets the kind,
 * position and velocity and picks an animation sequence. Each update moves the hazard, turns it
 * inactive once it leaves the camera view, and may respawn the same object as a new kind. paint
 * draws the current frame and advances it, and getHitBox and getSnapshot read the same tables for
 * collision and state queries.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//left ->right +
//right ->left -
//down ->up -
//up ->down +

//--------------------------------
// Bullet class
//--------------------------------
public final class Hazard extends Sprite {
	/**
	 * Maps a kind (the cartoonIndex passed to spawn, held in originY) to a row of the loaded
	 * tables, so several kinds can share artwork; kinds 0 and 11 both use row 0, and kinds 6, 12
	 * and 14 use row 6.
	 */
	private static int[] spriteIndexes = { 
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			0,
			6,
			11,
			6
	};
	
	/**
	 * Step size per kind, also indexed by originY; spawn applies the sign of the travel direction,
	 * so only the magnitude counts here.
	 */
	private static int[] speeds = { 
		30,
		25,
		25,
		15,
		5,
		0,
		5,
		0,
		0,
		15,
		15,
		8,
		8,
		8,
		5
	};

	/**
	 * These stay null until loadData runs, so a spawn before it fails on the sequence lookup.
	 */
	private static short[][][] shapes = null;
	private static short[][][] frameParts = null;
	private static short[][][] sequences = null;
	private static short[][] hitBoxes = null;
	private static short[][] offsets = null;
	//--------------------------------------
	// data
	//--------------------------------------
		
	/** Image buffers. */
	private static Image[] images = new Image[12];

	/**
	 * 0 left, 1 right, 2 up, 3 down; it picks the sign of the velocity, the animation row, the
	 * flip in paint and the hit-box layout.
	 */
	private int direction;
	/**
	 * -1 when the hazard has left the view; otherwise the value passed to spawn, or 1 from the
	 * other spawn methods.
	 */
	int state=-1;
	/**
	 * Added to moveY each update by the falling kinds, acting as gravity.
	 */
	private int step;
	
	private short[] currentSequence;
	/**
	 * Stays false from spawn until setAlive(true); update then ends the hazard or turns it into an
	 * explosion.
	 */
	private boolean alive;
	private boolean animating;
	
	
	//--------------------------------
	// constructor
	//--------------------------------	

	public Hazard() {
		// stateIndex of -1 makes isActive false until a spawn sets it to 0.
		stateIndex = -1;
	}

	//--------------------------------
	// spawn
	//--------------------------------
	
	public final void spawn(int type, int cartoonIndex, int xPos, int yPos, int direction,int state) {
		frame = 0;
		
		this.originX = type;
		this.originY = cartoonIndex;
		stateIndex = 0;
		this.direction = direction;
		if(this.direction==0){
			// Any direction outside 0..3 leaves moveX and moveY as they were.
			moveX = -Math.abs(speeds[this.originY]);
			moveY=0;
		}
		else if(this.direction==1){
			moveX = Math.abs(speeds[this.originY]);
			moveY=0;
		}
		else if(this.direction==2){
			moveX = 0;
			moveY = -Math.abs(speeds[this.originY]);
		}
		else if(this.direction==3){
			moveX = 0;
			moveY = Math.abs(speeds[this.originY]);
		}
		this.posX = xPos;
		this.posY = yPos;
		this.state=state;
		animating = true;
		alive=false;
		int directionIndex=0;
		try{
			// Horizontal travel uses sequence row 0 and vertical travel row 1, falling back to row
			// 0 when the kind has only one row.
			if(this.direction==0 || this.direction==1)
				directionIndex=0;
			else if(this.direction==2 || this.direction==3)
				directionIndex=1;
			if(sequences[spriteIndexes[this.originY]].length-1<directionIndex)
				directionIndex=0;
			currentSequence =sequences[spriteIndexes[this.originY]][directionIndex];
		}
		catch(Exception e){
			System.out.println("type="+this.originY +",cartoonIndex="+directionIndex);
			e.printStackTrace();
		}
		if(this.originY==5)
			Camera.shakeScreen(1,4);
	}
	public final void spawnAtAngle(int type, int cartoonIndex, int xPos, int yPos, int angle,int direction) {
		frame = 0;
		
		this.originX = type;
		this.originY = cartoonIndex;
		stateIndex = 0;
		this.posX = xPos;
		this.posY = yPos;
		state=1;
		animating = true;
		alive=false;
		try{
			// A negative angle is taken to 0..359, so -90 becomes 270 and moves up.
			angle=(angle%360+360)%360;
			// Sectors are 90 degrees wide around each axis, so 30 gives right (1), 90 gives down
			// (3, as y grows downward), 180 gives left and 270 up.
			if(angle>=315 || angle<=45)
				this.direction=1;
			else if(angle>=135 && angle<=225)
				this.direction=0;
			else if(angle>45 && angle<135)
				this.direction=3;
			else if(angle>225 && angle<315)
				this.direction=2;
			
			angle=GameUtil.toFixedAngle(angle);
			// The speed is scaled by the sine and cosine results and divided by 4096, so the
			// velocity follows the angle while direction only chooses flips and hit-box layout.
			moveY = ( speeds[this.originY] * GameUtil.fixedSin(angle)) / 4096;
			moveX = ( speeds[this.originY] * GameUtil.fixedCos(angle)) / 4096;
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		currentSequence =sequences[spriteIndexes[this.originY]][0];
	}
	
	public final void spawnWithSteps(int type, int cartoonIndex, int xPos, int yPos, int direction, int steps,int step) {
		frame = 0;
		
		this.originX = type;
		this.originY = cartoonIndex;
		stateIndex = 0;
		this.direction = direction;
		this.posX = xPos;
		this.posY = yPos;
		// Launches upward at the kind's full speed; update then adds step to moveY each tick until
		// it turns downward.
		moveY =-Math.abs(speeds[this.originY]);
		int distance=Math.abs(speeds[this.originY]);
		this.step=1;
		// count the frames needed to use up the vertical speed
		int loops=0;
		// With step 1 this counts one loop per unit of speed, so loops equals the speed, which is
		// also the number of ticks until moveY reaches zero.
		while(distance>0){
			distance-=this.step;
			loops++;
		}
		moveX=0;
		// Horizontal speed spreads steps across twice the rise time. Example: speed 15 and steps
		// 300 give loops 15 and moveX 300/30 = 10. A zero speed gives 0 loops and the floor of 1.
		if(loops>0)
			moveX=steps/(loops*2);
		if(moveX==0)
			moveX=1;
		if(this.direction==0)
			moveX=-moveX;
		state=1;
		animating = true;
		alive=false;
		int directionIndex=0;
		if(this.direction==0 || this.direction==1)
			directionIndex=0;
		else if(this.direction==2 || this.direction==3)
			directionIndex=1;
		if(sequences[spriteIndexes[this.originY]].length-1<directionIndex)
			directionIndex=0;
		currentSequence =sequences[spriteIndexes[this.originY]][directionIndex];

	}
	
	//--------------------------------
	// update
	//--------------------------------	
	
	public final void update() {
		// Every branch deactivates by setting stateIndex to -1, but a following spawn sets it back
		// to 0, so respawned hazards stay active as the new kind.
		switch (this.originY) {
		case 11:
		case 12:
		case 13:
		case 0:
		case 2:
		case 14:
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			move();
			// A hit ends these kinds without any follow-on effect; kind 1 has no such check and
			// keeps flying after setAlive(true).
			if(alive)
				stateIndex=-1;
		
			break;
		case 1:
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			move();
			break;
		case 3:
			// Falls with a downward acceleration of 2 per tick until posY reaches the value from
			// GameMap.getMapType, then respawns as kind 4 at that height.
			step=2;
			moveY+=step;
			//check collision
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			else if(posY>=GameMap.getMapType()){
				stateIndex=-1;
				posY = GameMap.getMapType();
				spawn( originX, 4, posX, posY, direction,state);
			}
			move();
			if(alive){
				stateIndex=-1;
				// A hit turns it into kind 5 drawn 20 pixels higher.
				spawn( originX, 5, posX, posY-20, direction ,state);
			}
			break;
		case 4:
			boolean movingRight=false;
			if(moveX>=0)
				movingRight=true;
			// Kind 4 rolls and slows by 1 each tick. With speeds[4] = 5 it moves 4, 3, 2, 1 and on
			// the fifth tick becomes kind 5; moveX is then overwritten with 0, so the new
			// explosion stays put.
			int speed=Math.abs(moveX);
			speed--;//lower the left distance
			if(speed<=0){
				stateIndex=-1;
				alive=false;
				spawn( originX, 5, posX, posY-20, direction ,state);
			}
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			if(movingRight)
				moveX=speed;
			else
				moveX=-speed;
			move();
			break;
		case 5:
	
			// explosion
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			// Kind 5 never moves; it ends once paint has shown the last frame of its sequence.
			if(frame>=currentSequence.length-1)
				stateIndex=-1;
			break;
		case 10:
		case 9:
			// There is no top-edge test here, so a hazard launched upward by spawnWithSteps
			// survives above the view and comes back down.
			if(posX>=Camera.cameraX && posX<=Camera.cameraX+Camera.screenWidth && posY<=Camera.cameraY+Camera.screenHeight){
				if(posY>=GameMap.getMapType()){
					posY = GameMap.getMapType();
					spawn( originX, 5, posX, posY, direction ,state);
				}
			}
			else{
				stateIndex= -1;
				state=-1;
				alive=false;
			}
			if(alive){
				stateIndex=-1;
				spawn( originX, 5, posX, posY, direction ,state);
			}
			move();
			
			moveY+=step;
			
			break;
		case 7:
		case 8:
			if(posX>=Camera.cameraX && posX<=Camera.cameraX+Camera.screenWidth && posY>=Camera.cameraY && posY<=Camera.cameraY+Camera.screenHeight){
				if(posY>=GameMap.getMapType()){
					stateIndex=-1;
					posY = GameMap.getMapType();
					// The explosion is always spawned facing left (direction 0), whatever the
					// falling hazard's own direction.
					spawn( originX, 5, posX, posY, 0 ,state);
				}
			}
			else{
				stateIndex=-1;
				state= -1;
				alive=false;
			}
			if(alive){
				stateIndex=-1;
				spawn( originX, 5, posX, posY, 0 ,state);
			}
			step=1;
			move();
			moveY+=step;
			break;
		case 6:
			if(posX<Camera.cameraX || posX>Camera.cameraX+Camera.screenWidth || posY<Camera.cameraY || posY>Camera.cameraY+Camera.screenHeight){
				stateIndex=-1;
				state=-1;
				alive=false;
			}
			if(alive)
				stateIndex=-1;
			move();
			break;
		default:
		}
	}


	//--------------------------------
	// move
	//--------------------------------
	
	private void move() {
		// Velocity is applied after the bounds and hit checks, so a hazard that leaves the view
		// this tick is only caught on the next one.
		posY += moveY;
		posX += moveX;
	}
	
	//--------------------------------
	// paint
	//--------------------------------	
	
	public final void paint(Graphics g) {
		switch (originY) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			// A negative frame skips drawing, but the frame counter below still advances.
			if(frame<0)
				break;
			int index = currentSequence[frame];
			short[] indexes = frameParts[spriteIndexes[originY]][index];
			
			// Each part takes four shorts: an image entry, a shape entry, then x and y offsets.
			// The signs of the first two pick the rotation, and a zero in either gives rotation 0.
			// Shape entries count from 1 and their sign is dropped.
			for (int i=0; i<indexes.length>>2; i++) {
				int type = indexes[(i<<2)+1];
				short[] frame = shapes[spriteIndexes[originY]][Math.abs(type)-1];
				
				int rotate = 0;
				short jx=indexes[i<<2];
				short jy=indexes[(i<<2)+1];
				if(jx<0 && jy<0)
					rotate=3;
				else if(jx<0 && jy>0)
					rotate=2;
				else if(jx>0 && jy<0)
					rotate=1;
				int whichImage=Math.abs(indexes[i<<2]);
				// A part whose image failed to load is skipped, and the others still draw.
				if(images[whichImage]==null){
					System.out.println("image not found = "+indexes[i<<2]);
					continue;
				}
				 
				
				switch(direction){
				case 0://to left
					// Flipping mirrors the part offset and shifts by the shape's third value so
					// the mirrored part lands on the same side of posX.
					GameUtil.drawFrameFlipH(g, frame, posX-Camera.cameraX-(int)indexes[(i<<2)+2]-frame[2],
							posY-Camera.cameraY+(int)indexes[(i<<2)+3], rotate,images[whichImage]);
					break;
				case 1://to right
				case 2://to up
					GameUtil.drawFrame(g, frame, posX - Camera.cameraX + (int)indexes[(i<<2)+2],
							posY -Camera.cameraY  + (int)indexes[(i<<2)+3], rotate,images[whichImage]);
					break;
				case 3://to down
					GameUtil.drawFrameFlipV(g, frame, posX - Camera.cameraX + (int)indexes[(i<<2)+2],
							posY -Camera.cameraY  + (int)indexes[(i<<2)+3], rotate,images[whichImage]);
					break;
				default:
				}
				
			}
			
			break;
		}
		// The frame advances after drawing and wraps to 0, so update's end-of-sequence test for
		// kind 5 sees the frame that was just painted.
		if (animating) {
			frame++;
			if (frame >= currentSequence.length) frame = 0;
		}
	}

	//--------------------------------
	// getHitBox
	//--------------------------------
	
	public final int[] getHitBox() {
		// Values 0..3 give the horizontal box and 4..7 the vertical one, each as x, y, width,
		// height relative to posX and posY.
		short[] offset = hitBoxes[spriteIndexes[originY]];

		if (isActive()) {
			if(direction==0)
				return new int[] {posX + (offset[0]), posY + (offset[1]), offset[2]+Math.abs(moveX), offset[3] };
			else if(direction==1)
				return new int[] {posX + ((offset[0]))-(int)moveX, posY + (offset[1]), offset[2]+Math.abs(moveX), offset[3] };
			else if(direction==2)
				return new int[] {posX + (offset[4]), posY + (offset[5]), offset[6], offset[7]+Math.abs(moveY)};
			else if(direction==3)
				return new int[] {posX + (offset[4]), posY + (offset[5])-(int)moveY, offset[6], offset[7]+Math.abs(moveY)};
		}
		// Also returned for an active hazard whose direction is outside 0..3.
		return null;
	}
	
	//--------------------------------
	// getSnapshot
	//--------------------------------
	
	public final int[] getSnapshot() {
		// Position, direction, then the first three offset values of the kind's table row.
		int[] snapshot = new int[6];
		
		snapshot[0] = posX;
		snapshot[1] = posY;
		snapshot[2] = direction;
		snapshot[3] = offsets[spriteIndexes[originY]][0];
		snapshot[4] = offsets[spriteIndexes[originY]][1];
		snapshot[5] = offsets[spriteIndexes[originY]][2];
		
		return snapshot;
	}
	
	//--------------------------------
	// isActive
	//--------------------------------
	
	public final boolean isActive() {
		if (stateIndex!=-1){
			return true;
		}
		else{
			return false;
		}
	}
	
	//--------------------------------
	// setAlive
	//--------------------------------
	
	public final void setAlive(boolean b) {
		alive=b;
	}
	
	//--------------------------------
	// loadData
	//--------------------------------
	
	public static void loadData() throws IOException {
		// The five tables must be read in this exact order, each as an int count followed by
		// nested count-prefixed runs of shorts, matching the layout of the data resource.
		DataInputStream dataInputStream = new DataInputStream(
			Runtime.getRuntime().getClass().getResourceAsStream("/data/bullet"));

		shapes = new short[ dataInputStream.readInt() ][][];
		for (int i = 0; i < shapes.length; i++) {
			shapes[i] = new short[dataInputStream.readInt()][];
			for (int k = 0; k < shapes[i].length; k++) {
				shapes[i][k] = new short[ dataInputStream.readInt() ];
				for (int j = 0; j < shapes[i][k].length; j++) {
					shapes[i][k][j] = dataInputStream.readShort();
				}
			}
		}

		frameParts = new short[ dataInputStream.readInt() ][][];
		for (int i = 0; i < frameParts.length; i++) {
			frameParts[i] = new short[dataInputStream.readInt()][];
			for (int k = 0; k < frameParts[i].length; k++) {
				frameParts[i][k] = new short[ dataInputStream.readInt() ];
				for (int j = 0; j < frameParts[i][k].length; j++) {
					frameParts[i][k][j] = dataInputStream.readShort();
				}
			}
		}
		
		sequences = new short[dataInputStream.readInt()][][];  //animationsequences
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = new short[dataInputStream.readInt()][];
			for (int k = 0; k < sequences[i].length; k++) {
				sequences[i][k] = new short[dataInputStream.readInt()];
				for (int j = 0; j < sequences[i][k].length; j++) {
					sequences[i][k][j] = dataInputStream.readShort();
				}
			}
		}
		
		//hitboxes
		hitBoxes = new short[dataInputStream.readInt()][];
		for (int i = 0; i < hitBoxes.length; i++) {
			hitBoxes[i] = new short[dataInputStream.readInt()];
			for (int j = 0; j < hitBoxes[i].length; j++) {
				hitBoxes[i][j] = dataInputStream.readShort();
			}
		}
		offsets = new short[dataInputStream.readInt()][];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = new short[dataInputStream.readInt()];
			for (int j = 0; j < offsets[i].length; j++) {
				offsets[i][j] = dataInputStream.readShort();
			}
		}
			dataInputStream.close();
			// Loads B0 to B11 into the twelve slots that paint selects with a part's image entry.
			for (int i = 0; i < images.length; i++) {
				images[i] = GameUtil.loadImage( "/bullet/B" + i + ".png" );
			}
		
	}

}
