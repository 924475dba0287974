/**
 * Starting this thread runs the canvas's level loading off the caller's thread.
 */
class LoadThread extends Thread {

    private final GameCanvas canvas;

    LoadThread(GameCanvas c) {
        canvas = c;
    }

    public void run() {
        canvas.loadLevel();
    }
}
