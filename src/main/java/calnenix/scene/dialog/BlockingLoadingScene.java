package calnenix.scene.dialog;

/**
 * Blocks input while a task runs. The task starts on the first update; the "please wait" panel
 * shows only once the delay has passed, so short tasks do not flash it. Whoever ends the task
 * closes the scene.
 */
public class BlockingLoadingScene extends DialogScene {

    private final int delayMillis;
    private Runnable startTask;
    private int elapsed;

    public BlockingLoadingScene(int delayMillis) {
        super(110, 339);
        this.delayMillis = delayMillis;
        cancelable = false;
        showOkButton = false;
        dimAlpha = 0;
    }

    public void setStartTask(Runnable task) {
        startTask = task;
    }

    @Override
    public void onShow() {
        super.onShow();
        dialogPanel.visibleProperty.setBoolean(elapsed >= delayMillis);
    }

    @Override
    public void update(int deltaMillis) {
        super.update(deltaMillis);
        if (startTask != null) {
            Runnable task = startTask;
            startTask = null;
            task.run();
        }
        elapsed += deltaMillis;
        dialogPanel.visibleProperty.setBoolean(elapsed >= delayMillis);
    }
}
