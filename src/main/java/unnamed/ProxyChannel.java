package unnamed;

import java.nio.channels.ByteChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

//-----------------------------------------------------------------------------------------------------------------
public interface ProxyChannel extends ByteChannel, ScatteringByteChannel, GatheringByteChannel {
}
