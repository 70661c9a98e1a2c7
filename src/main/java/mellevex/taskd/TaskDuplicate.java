package mellevex.taskd;

import java.util.Objects;

/**
 * What makes two tasks the same: equal ids and equal kinds.
 */
public class TaskDuplicate
{
	private final String m_id;
	private final int m_kind;

	public TaskDuplicate(String id, int kind)
	{
		m_id = id;
		m_kind = kind;
	}

	public boolean equals(Object o)
	{
		return (o instanceof TaskDuplicate) && Objects.equals(m_id, ((TaskDuplicate) o).m_id)
		    && m_kind == ((TaskDuplicate) o).m_kind;
	}

	public int hashCode()
	{
		return Objects.hash(m_id, m_kind);
	}
}
