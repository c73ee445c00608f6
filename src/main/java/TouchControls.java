import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Checkpoint save in the record store "save": one record holding stage, lives, the mission
 * states and MissionManager's three indexes. There is no touch interface, so the key and paint
 * hooks do nothing.
 */
public class TouchControls {
    public TouchControls(Camera camera) {
    }

    /**
     * Writes the checkpoint. Camera calls it on every entry into play outside the tutorial, so the
     * record is overwritten each time.
     */
    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Camera.stage);
            out.writeInt(Camera.lives);
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                out.writeInt(MissionManager.missionStates[i]);
            }
            out.writeInt(MissionManager.getCurrentMission());
            out.writeInt(MissionManager.getCurrentIndex());
            out.writeInt(MissionManager.getNextIndex());
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save error = " + e);
        }
    }

    /**
     * Reads the checkpoint back into Camera and MissionManager. Returns false when no save can be
     * read.
     */
    static boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            Camera.stage = in.readInt();
            Camera.lives = in.readInt();
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                MissionManager.missionStates[i] = in.readInt();
            }
            MissionManager.setCurrentMission(in.readInt());
            MissionManager.setCurrentIndex(in.readInt());
            MissionManager.setNextIndex(in.readInt());
            return true;
        } catch (Exception e) {
            System.out.println("load save error = " + e);
            return false;
        }
    }

    final void onKeyPressed(int keyCode) {
    }

    final void paint(Graphics g) {
    }
}
