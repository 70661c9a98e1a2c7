package mellevex.taskd;

import java.util.Properties;

/**
 * A task script that works with another server, its peer.
 */
public abstract class IMNetScript extends IMScript
{
	protected abstract String getPeer(Properties props);
}
