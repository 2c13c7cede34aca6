package app.diagnostics;

import game.scene.SceneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reusable object pool which keep track of allocated/released instances in order
 * to avoid creating and garbage collecting objects at runtime.
 * <p>
 * NOT thread-safe.
 */
public abstract class ObjectPool<T> {

    /**
     * Used as a stack: the most recently released instance is handed out first.
     */
    private final ArrayList<T> pool = new ArrayList<T>();

    /**
     * Read once, when each pool is constructed.
     */
    private final boolean debugChecks = SceneManager.debugMode;

    private int createdCount;
    private int allocatedCount;
    private int freedCount;

    /**
     * Acquire a pooled instance, or create a new one if the pool is empty.
     */
    public T acquire() {
        // Counts every acquire. allocatedCount minus createdCount gives the number of reuses.
        this.allocatedCount++;

        if (this.pool.size() == 0) {
            this.createdCount++;
            return create();
        }

        // reuse pooled instance
        return pool.remove(pool.size() - 1);
    }

    @Override
    public String toString() {
        return "created:" + createdCount + ", allocated:" + allocatedCount + ", freed:" + freedCount + ", pool:" + pool.size();
    }

    /**
     * Return object to pool. Must be reset in this method.
     */
    public void release(T instance) {

        if (instance == null) {
            throw new UnsupportedOperationException("can not return null instance in pool");
        }

        this.freedCount++;

        // Reset and freedCount run before the duplicate check, so a rejected double release has
        // still cleared the instance.
        this.reset(instance); // erase data

        // Linear identity scan, done only in debug mode. Otherwise no duplicate check is made.
        if (debugChecks) {
            // check that not already in pool
            for (int i = 0; i < pool.size(); i++) {
                if (this.pool.get(i) == instance) {
                    throw new UnsupportedOperationException("instance already in pool");
                }
            }
        }

        this.pool.add(instance);
    }

    /**
     * Reset this object so it's ready to be reused
     */
    protected abstract void reset(T instance);

    /**
     * Create a new instance
     */
    protected abstract T create();

    /**
     * One shared instance, not pooled. Users must clear it themselves.
     */
    public static final StringBuilder sharedBuilder = new StringBuilder();

    /**
     * Static pools are shared by every caller, and ObjectPool is not thread-safe.
     */
    public static final ObjectPool<StringBuilder> builderPool = new ObjectPool<StringBuilder>() {
        @Override
        protected void reset(StringBuilder instance) {
            instance.setLength(0);
        }

        @Override
        protected StringBuilder create() {
            return new StringBuilder();
        }
    };

    public static final ObjectPool<ArrayList> arrayListPool = new ObjectPool<ArrayList>() {
        @Override
        protected void reset(ArrayList instance) {
            instance.clear();
        }

        @Override
        protected ArrayList create() {
            return new ArrayList();
        }
    };

    public static final ObjectPool<List> listPool = new ObjectPool<List>() {
        @Override
        protected void reset(List instance) {
            instance.clear();
        }

        @Override
        protected List create() {
            return new ArrayList();
        }
    };
}
