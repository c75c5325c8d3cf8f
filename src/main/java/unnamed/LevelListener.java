package unnamed;

/**
 * Event listener that also carries the window, in seconds, that callers can read and change.
 */
public interface LevelListener extends EventListener2 {
    int getWindowSeconds();

    void setWindowSeconds(int windowSeconds);
}
