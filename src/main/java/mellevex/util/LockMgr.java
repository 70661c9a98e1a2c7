package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks inside this process: one holder per key at a time.
 */
public class LockMgr
{
	private final Set<String> m_held = new HashSet<String>();

	/**
	 * Waits up to timeoutMs for the key; true when it was taken.
	 */
	public synchronized boolean lock(String key, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (m_held.contains(key))
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		m_held.add(key);
		return true;
	}

	public synchronized void release(String key)
	{
		m_held.remove(key);
		notifyAll();
	}
}
