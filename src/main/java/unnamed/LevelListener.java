package unnamed;

/**
 * Event listener that also carries an integer level callers can read and change.
 */
public interface LevelListener extends EventListener2 {
    int getLevel();

    void setLevel(int level);
}
