package mellevex.taskd;

import java.util.Properties;

/**
 * A task script whose queued task is dropped while an equal task still waits in the queue.
 */
public interface Collapsible
{
	TaskDuplicate getDuplicateID(Properties props);
}
