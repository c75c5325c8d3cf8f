package unnamed;

/**
 * Receives packets for processing.
 *
 * @param <T> the packet type
 */
public interface PacketListener<T> {

    /**
     * Takes appropriate action on the packet.
     *
     * @param packet the packet to process
     */
    void accept(T packet);
}
