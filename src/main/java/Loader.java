public class Loader implements Runnable {
    static boolean loading;
    static int loadScreenId;
    public Loader(Camera camera) {
    }
    public void run() {
        loading = false;
    }
}
