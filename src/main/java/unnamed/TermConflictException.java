package unnamed;

import java.util.Set;

/**
 * Thrown when a group of blocked search terms clashes with a group already stored.
 */
public class TermConflictException extends RuntimeException {
    private final Set<String> sets;

    public TermConflictException(Set<String> sets) {
        super(String.valueOf(sets));
        this.sets = sets;
    }

    /**
     * @return the terms of the stored group
     */
    public Set<String> getSets() {
        return sets;
    }
}
