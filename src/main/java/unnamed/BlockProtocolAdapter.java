/*
 * Policy repository for blocked protocols on the shared base named BLOCK_PROTOCOL. reset is empty,
 * and each call reads the list of known protocols from the ProtocolManager singleton.
 */
package unnamed;

import java.util.List;

import wc.utils.ap.apProtocolData;
import wc.utils.policy.policyDataBlockProtocol;

/**
 * Repository for the blocked protocols.
 */
public class BlockProtocolAdapter extends PolicyRepositoryBase<policyDataBlockProtocol> implements ProtocolRepository {

    public BlockProtocolAdapter() {
        super("BLOCK_PROTOCOL");
    }

    @Override
    public void reset() {

    }

    @Override
    public List<apProtocolData> getProtocols() {
        return ProtocolManager.getInstance().getProtocols();
    }

}
