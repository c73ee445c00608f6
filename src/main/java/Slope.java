/*
 * Slope sprites carry a rectangle and stay inactive, with stateIndex -1, until setBounds gives
 * them one. The static tables come from the /data/slope resource: slopeTable holds every row of
 * slope values and slopeRow holds only the row for the type passed to loadSlopeData. getSlope
 * clamps the column into its row.
 */
import java.io.DataInputStream;

public final class Slope extends Sprite {
    static short slopeRow[];
    private static short slopeTable[][];
    static int slopeCount;

    public Slope() {
        stateIndex = -1;
    }

    public final void setBounds(int originX, int originY, int posX, int posY, int width, int height, int d) {
        this.originX = originX;
        this.originY = originY;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        System.out.println("x=" + this.posX + ",y=" + this.posY + ",w=" + this.width + ",h=" + this.height);
        stateIndex = frame = 0;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Only the column is clamped, e.g. col -3 reads entry 0 and a col past the end reads the last
     * entry; an out-of-range row still throws.
     */
    public static short getSlope(int row, int col) {
        if (col < 0)
            col = 0;
        else if (col >= slopeTable[row].length)
            col = slopeTable[row].length - 1;
        return slopeTable[row][col];
    }

    public final int[] getBounds() {
        return new int[]{posX, posY, width, height};
    }

    public final boolean isActive() {
        return stateIndex != -1;
    }

    /**
     * After slopeCount and slopeTable, rows not matching type are read and dropped only to advance
     * the stream. If type is out of range, slopeRow keeps its old value. Errors are logged and may
     * leave the tables partly filled.
     */
    static void loadSlopeData(int type) {
        try {
            // 新建数据输入流
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/data/slope"));
            slopeCount = dis.readInt();
            int len = dis.readInt();
            slopeTable = new short[len][]; // 二维数组
            for (int i = 0; i < len; i++) {
                int rowLen = dis.readInt();
                slopeTable[i] = new short[rowLen]; // 二级数组赋值
                for (int j = 0; j < rowLen; j++) {
                    slopeTable[i][j] = dis.readShort();
                }
            }
            len = dis.readInt();
            for (int i = 0; i < len; i++) {
                if (i == type) {
                    int rowLen = dis.readInt();
                    slopeRow = new short[rowLen];
                    for (int j = 0; j < rowLen; j++) {
                        slopeRow[j] = dis.readShort();
                    }
                } else {
                    int rowLen = dis.readInt();
                    for (int j = 0; j < rowLen; j++) {
                        dis.readShort();
                    }
                }
            }
            dis.close(); // 关闭数据输入流
        } catch (Exception e) {
            System.out.println("load slope Data error" + e + 0);
        }
    }

}
