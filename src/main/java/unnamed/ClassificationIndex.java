package unnamed;

/**
 * The index numbers of the three standard classifications.
 */
public final class ClassificationIndex {
    public static final int NEUTRAL = 0;
    public static final int ACCEPTABLE = 1;
    public static final int UNACCEPTABLE = 2;

    private ClassificationIndex() {
    }
}
