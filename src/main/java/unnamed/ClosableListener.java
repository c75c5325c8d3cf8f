/*
 * Marks an event listener that its owner can also close.
 */
package unnamed;

public interface ClosableListener extends EventListener2 {
    void close();
}
