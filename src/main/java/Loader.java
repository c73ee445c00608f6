import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Background loader for a stage. Camera.changeScreen(6) sets loadScreenId and loading, then runs
 * this on its own thread while screen 9 shows the progress bar. Once loading is false, Camera
 * opens screen loadScreenId. Everything Camera.stage needs is read here.
 */
public final class Loader implements Runnable {
    static boolean loading;                       // 正在加载
    static int loadScreenId;                      // 加载完成后进入的界面

    private static final int STEP_COUNT = 15;

    public Loader(Camera camera) {
    }

    /**
     * Each step runs in its own try, so one failed file does not keep the others from loading,
     * and loading is cleared whatever happens.
     */
    public void run() {
        int stage = Camera.stage;
        try {
            for (int step = 0; step < STEP_COUNT; step++) {
                try {
                    loadStep(step, stage);
                } catch (Exception error) {
                    System.out.println(new StringBuffer().append("load step ").append(step).append(" error:").append(error).toString());
                    error.printStackTrace();
                }
            }
            System.gc();
        } finally {
            loading = false;
        }
    }

    /**
     * The enemy records must be in place before Actor.loadActorImages, which loads the images of
     * every enemy type they name, and before Camera.initStage sizes its spawn flags.
     */
    private static void loadStep(int step, int stage) throws IOException {
        switch (step) {
            case 0:
                Camera.releaseMenuImages();
                break;
            case 1:
                Actor.loadActorData();
                break;
            case 2:
                loadEnemyData(stage);
                break;
            case 3:
                loadHitZoneData(stage);
                break;
            case 4:
                GameMap.loadMap(stage);
                break;
            case 5:
                Actor.loadActorImages();
                break;
            case 6:
                Npc.loadActorImages();
                break;
            case 7:
                TrapSprite.loadTrapResources();
                break;
            case 8:
                TrapSprite.loadTrapInfo(stage);
                break;
            case 9:
                Slope.loadSlopeData(stage);
                break;
            case 10:
                Hazard.loadData();
                break;
            case 11:
                EffectPlayer.loadEffects();
                break;
            case 12:
                Trap.loadGoodsData();
                break;
            case 13:
                Trap.loadGoodsInfo(stage);
                break;
            case 14:
                Camera.loadHudImages();
                break;
            default:
                break;
        }
    }

    /**
     * /data/enemy: int record size, int stage count, then per stage an int length and that many
     * shorts. Only the row of the given stage is kept, in Enemy.spawnData.
     */
    static void loadEnemyData(int stage) throws IOException {
        int[] size = new int[1];
        short[] row = readStageRow("/data/enemy", stage, size);
        Enemy.recordSize = size[0];
        Enemy.spawnData = row;
    }

    /**
     * /data/hitzone: the same layout, records of {x, y, width, height, zone type}. The row of the
     * given stage goes to HitZone.offsets and the record size to HitZone.counter.
     */
    static void loadHitZoneData(int stage) throws IOException {
        int[] size = new int[1];
        short[] row = readStageRow("/data/hitzone", stage, size);
        HitZone.counter = size[0];
        HitZone.offsets = row;
    }

    /**
     * Reads every row so the stream stays aligned, keeping only the one at stage. A stage beyond
     * the file's rows gets an empty row, so callers can still divide its length by the size.
     */
    private static short[] readStageRow(String name, int stage, int[] size) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(new StringBuffer().append("no resource ").append(name).toString());
        }
        DataInputStream dis = new DataInputStream(in);
        short[] result = new short[0];
        try {
            size[0] = dis.readInt();
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int len = dis.readInt();
                if (i == stage) {
                    result = new short[len];
                    for (int j = 0; j < len; j++) {
                        result[j] = dis.readShort();
                    }
                } else {
                    for (int j = 0; j < len; j++) {
                        dis.readShort();
                    }
                }
            }
        } finally {
            dis.close();
        }
        return result;
    }
}
