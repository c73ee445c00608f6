/*
 * Tracks missions using tables that loadTaskData reads from "/data/task", and it must run before
 * anything indexes them. Each mission moves from missionStates 0 to 1 when its start condition
 * holds, then to 2 when its end condition holds. advanceMission makes at most one such move per
 * call for currentMission, asking checkCondition about condition rows. onAction receives game
 * events and counts matching ones in goodsNum before calling advanceMission, and ending a mission
 * clears that count and opens a dialog through Camera. Mission state is static and shared, while
 * goodsNum and completedCount are per instance.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class MissionManager {
	
    private static int	     currentMission = 0;
    private static int	     currentIndex   = 0;
    private static int	     nextIndex   	= 0;
    private static Vector    activeMissions = new Vector();
    public static int[] missionStates = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    public int completedCount = 0;

    public static int[][] taskData = null;
    /**
     * Columns read here: 1 start condition, 2 end condition, 5 start message, 9 end dialog, each
     * -1 when absent.
     */
    public static int[][] missionTable = null;
    /**
     * Condition columns: 0 type, 1 required count (or, for type 7, a mission id), 2 the carrier
     * type an event must match.
     */
    public static int[][] conditionTable = null;
    private static String[][] dialogTable = null;
    private static String[] messages = null;

    private int goodsNum;
    
    private static boolean conditionMet;
    
    // last whole second counted by a timed condition
    private static int lastTick;
    
	public final void reset() {
        resetGoods();
		completedCount = 0;
        currentMission = 0;
        currentIndex   = 0;
        nextIndex   = 0;
        activeMissions = new Vector();
        missionStates  = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}
	
	/**
	 * Puts missionId back in state 0 and points currentIndex and nextIndex at it; nextIndex
	 * changes only if missionId is below missionStates.length.
	 */
	public final void resetMission(int missionId, int startIndex) {
		missionStates[missionId] = 0;
        setNextIndex(missionId);
		currentIndex = missionId;
	}

	
	public final void advanceMission() {
		int id = currentMission;
		// In state 0, a start condition of -1 starts the mission at once; otherwise checkCondition
		// decides.
		if (missionStates[id] == 0) {
			if (missionTable[id][1] != -1) {
				int conditionIndex1 = missionTable[id][1];
				if (checkCondition(conditionIndex1)) {
					missionStates[id] = 1;
					System.out.println("--<mission "+id+" started>--");
					notifyStart(id);
				}
			}
			else {
				missionStates[id] = 1;
				System.out.println("--<mission "+id+" started>--");
				notifyStart(id);
		   }
		}
		else if (missionStates[id] == 1) {
			// In state 1, an end condition of -1 ends the mission on this call. Ending counts it,
			// removes its id from activeMissions and shows the end dialog.
			if (missionTable[id][2] == -1) {
				missionStates[id] = 2;
				completedCount++;
				System.out.println("++<mission "+id+" ended>==");
				for (int i = 0; i < activeMissions.size(); i++) {
					if (id == Integer.parseInt(activeMissions.elementAt(i).toString())) {
						activeMissions.removeElementAt(i);
						break;
					}
				}
				loadDialog(id);
			}
			else {
				int conditionIndex2 = missionTable[id][2];
				if (checkCondition(conditionIndex2)) {
					missionStates[id] = 2;
					completedCount++;
					System.out.println("==<mission "+id+" ended>==");
					for (int i = 0; i < activeMissions.size(); i++) {
						if (id == Integer.parseInt(activeMissions.elementAt(i).toString())) {
							activeMissions.removeElementAt(i);
							break;
						}
					}
					loadDialog(id);
				}
			}
		}
		// Once the mission at currentIndex has ended, nextIndex moves one past it, held at the
		// last slot; for example, currentIndex 3 gives 4, and 7 stays 7.
		if (missionStates[currentIndex] == 2) {
			int nextId = currentIndex + 1;
			if (nextId >= missionStates.length)
				nextId = missionStates.length - 1;
			setNextIndex(nextId);
		}
	}

	public final void resetGoods() {
		goodsNum = 0;
		conditionMet = false;
        lastTick = 0;
	}
	
	private void notifyStart(int id) {
		// The start message comes from the nextIndex row rather than from id, and -1 there shows
		// nothing.
		int nextMsg = missionTable[nextIndex][5];
		if (nextMsg != -1) {
			Camera.initDialog(missionTable[nextIndex][5], messages[missionTable[nextIndex][5]]);
		}
	}

	private void loadDialog(int id) {
        resetGoods();
		String[] strings = new String[2];
		if (missionTable[currentMission][9] != -1) {
			strings[0] = dialogTable[missionTable[currentMission][9]][0];
			strings[1] = dialogTable[missionTable[currentMission][9]][1];
			Camera.initDialog(missionTable[currentMission][9], strings[0] + "\f" + strings[1]);
		}
		else {
			// With no fixed dialog, a row is picked through GameUtil.randomInt over the table
			// length and shown only if non-empty; its first two strings are joined with a form
			// feed.
			int index = GameUtil.randomInt(dialogTable.length);
			if (dialogTable[index].length > 0) {
				strings[0] = dialogTable[index][0];
				strings[1] = dialogTable[index][1];
				Camera.initDialog(index, strings[0] + "\f" + strings[1]);
			}
		}
	}
	
	public final void onAction(int type, int carrierType) {
		int mission = currentMission;
        // Events are always matched against column 2, the end condition, even while the mission is
        // still in state 0.
        int condition  = missionTable[mission][2];
		System.out.println("mission  id="+mission+",,conditionIndex="+condition
				+",  ,,carrierType="+carrierType);
        switch (type) {
			case 0: // TALK_TO_NPC
	            // For types 0, 1, 2 and 6, both the event type and carrier must equal the row; row
	            // {2, 3, 5} counts only type-2 events with carrier 5, and the third such event
	            // brings goodsNum to 3, which checkCondition accepts.
	            if (conditionTable[condition][0] == type && carrierType== conditionTable[condition][2]) {
	            	goodsNum++;
	                advanceMission();
	    			System.out.println("TALK_TO_NPC--goodsNum:"+goodsNum);
	            }
	            break;
			case 1: // GET_GOODS
	            if (conditionTable[condition][0] == type && carrierType== conditionTable[condition][2]) {
	            	goodsNum++;
	                advanceMission();
	    			System.out.println("GET_GOODS--goodsNum:"+goodsNum);
	            }
	            break;
			case 2: // KILL_ENEMY
	            if (conditionTable[condition][0] == type && carrierType== conditionTable[condition][2]) {
	            	goodsNum++;
	                advanceMission();
	    			System.out.println("KILL_ENEMY--goodsNum:"+goodsNum);
	            }
	            break;
			case 6: // DESTROY_TRAP
	            if (conditionTable[condition][0] == type && carrierType== conditionTable[condition][2]) {
	            	goodsNum++;
	                advanceMission();
	    			System.out.println("DESTROY_TRAP--goodsNum:"+goodsNum);
	            }
	            break;
			case 8: // WAIT
	            if (conditionTable[condition][0] == type && conditionMet) {
                    advanceMission();
                }
	            break;
        }
	}

    private boolean checkCondition(int conditionIndex) {
    	int type = conditionTable[conditionIndex][0];
        switch (type) {
            case 0: // TALK_TO_NPC
            case 1: // GET_GOODS
            case 2: // KILL_ENEMY
            case 6: // DESTROY_TRAP
                // Counted types succeed once goodsNum reaches column 1 and notify Camera; the
                // count is cleared only later by resetGoods.
                if (goodsNum >= conditionTable[conditionIndex][1]) {
                	Camera.onConditionReached();
                	return true;
                }
                break;
            case 7: // MISSION_FINISHED
				// Type 7 holds when the mission named in column 1 has reached state 2.
				if (missionStates[conditionTable[conditionIndex][1]] == 2) {
					return true;
				}
            	break;
            case 8: // wait, counted in seconds
            	if (conditionMet) {
                    // At most one count is added per wall-clock second, however many calls fall in
                    // it; because lastTick starts at 0, the first call counts at once, so a
                    // requirement of 5 holds after calls in five distinct seconds.
                    int t = (int) (System.currentTimeMillis() / 1000);
                    if (t > lastTick) {
                        goodsNum++;
                        lastTick = t;
                    }
					if (goodsNum >= conditionTable[conditionIndex][1]) {
	                	Camera.onConditionReached();
						return true;
					}
            	}
				break;
        }
        return false;
    }

	public static void setConditionMet(boolean enabled) {
		conditionMet = enabled;
	}

	public static int getCurrentMission() {
		return currentMission;
	}

	public static void setCurrentMission(int currentMission) {
		MissionManager.currentMission = currentMission;
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static void setCurrentIndex(int currentIndex) {
		MissionManager.currentIndex = currentIndex;
	}

	public static int getNextIndex() {
		return nextIndex;
	}

	public static void setNextIndex(int nextIndex) {
		if (nextIndex < MissionManager.missionStates.length)
			MissionManager.nextIndex = nextIndex;
	}

	public static int[] getActiveMissions() {
		// Ids are stored as Strings, which copyInto into a String array relies on, and each is
		// parsed back to int.
		String[] missions = new String[activeMissions.size()];
		activeMissions.copyInto(missions);
		int[] backup = new int[missions.length];
		for (int i = 0; i < backup.length; i++) {
			backup[i] = Integer.parseInt(missions[i]);
		}
		return backup;
	}

	public static void addActiveMission(int mission) {
		activeMissions.addElement(String.valueOf(mission));
	}

	public final int getCompletedCount() {
		return completedCount;
	}
	
	public static void loadTaskData() {
		try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/data/task"));
			// Each int table is a row count, then per row a length and that many ints; dialog rows
			// hold UTF strings, and messages is one flat UTF list.
			taskData = new int[in.readInt()][];
			for (int i = 0; i < taskData.length; i++) {
				taskData[i] = new int[in.readInt()];
                for (int j = 0; j < taskData[i].length; j++)
                    taskData[i][j] = in.readInt();
			}
			
			missionTable = new int[in.readInt()][];
			for (int i = 0; i < missionTable.length; i++) {
				missionTable[i] = new int[in.readInt()];
				for (int j = 0; j < missionTable[i].length; j++)
					missionTable[i][j] = in.readInt();
			}
			conditionTable = new int[in.readInt()][];
			for (int i = 0; i < conditionTable.length; i++) {
				conditionTable[i] = new int[in.readInt()];
				for (int j = 0; j < conditionTable[i].length; j++)
					conditionTable[i][j] = in.readInt();
			}
			dialogTable = new String[in.readInt()][];
			for (int i = 0; i < dialogTable.length; i++) {
				dialogTable[i] = new String[in.readInt()];
				for (int j = 0; j < dialogTable[i].length; j++) {
					dialogTable[i][j] = in.readUTF();
				}
			}

			messages = new String[in.readInt()];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = in.readUTF();
			}
            in.close();
        } catch (Exception e) {
			System.out.println("load_Task_Data_error" + e);
        }
	}
}
