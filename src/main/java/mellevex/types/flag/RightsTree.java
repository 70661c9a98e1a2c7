package mellevex.types.flag;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The rights of an IMTypeur field as nested lists of checkboxes, each right under the right it
 * depends on. Rights with a forced state are left out, since they can't be changed.
 */
public class RightsTree
{
	/** The top level of the tree, under this key of m_children. */
	private static final String ROOT = "";
	/** Code of each shown right (and ROOT) to its children, in RIGHT_ORDER order. */
	private final Map<String,List<String>> m_children = new HashMap<String,List<String>>();

	/**
	 * A group's tree leaves out USE_GROUP_RIGHTS. A right whose parent is not shown goes to the
	 * top level.
	 */
	public RightsTree(IMTypeur type, boolean isForGroup)
	{
		IMProperties forcedStates = IMTypeur.getRightsForcedState();
		m_children.put(ROOT, new ArrayList<String>());
		for (String code : IMTypeur.RIGHT_ORDER)
		{
			if (!(isForGroup && IMTypeur.USE_GROUP_RIGHTS.equals(code))
					&& IMTypeur.getRightForcedState(forcedStates, code).length() == 0)
				m_children.put(code, new ArrayList<String>());
		}
		for (String code : IMTypeur.RIGHT_ORDER)
		{
			if (!m_children.containsKey(code))
				continue;
			// The parent is the innermost positive dependency; a "!X" one makes no parent.
			String parent = ROOT;
			Vector<String> dependencies = IMTypeur.getDependentRights(code);
			if (dependencies != null)
			{
				for (String dependency : dependencies)
				{
					if (!dependency.startsWith("!"))
						parent = dependency;
				}
			}
			if (!m_children.containsKey(parent))
				parent = ROOT;
			m_children.get(parent).add(code);
		}
	}

	/**
	 * Takes the right out of the tree, with its subtree, or else moving its children up to its
	 * place under its parent. A right not in the tree is ignored.
	 */
	public void removeRight(String code, boolean withChildren)
	{
		List<String> children = m_children.remove(code);
		if (children == null)
			return;
		for (List<String> siblings : m_children.values())
		{
			int index = siblings.indexOf(code);
			if (index != -1)
			{
				siblings.remove(index);
				if (!withChildren)
					siblings.addAll(index, children);
				return;
			}
		}
	}

	/**
	 * The tree as nested lists, one checkbox per right named name_CODE with the code as value,
	 * checked when value holds the code.
	 */
	public String toHTML(String name, String value)
	{
		StringBuffer html = new StringBuffer();
		appendList(html, ROOT, name, value == null ? "" : value);
		return html.toString();
	}

	private void appendList(StringBuffer html, String parent, String name, String value)
	{
		html.append("<ul>\n");
		for (String code : m_children.get(parent))
		{
			html.append("<li><input type=\"checkbox\" name=\"" + name + "_" + code + "\" value=\"" + code + "\"");
			if (value.indexOf(code) != -1)
				html.append(" checked");
			html.append("> " + Helper.htmlEncode(IMTypeur.getRightName(code), false) + "\n");
			if (!m_children.get(code).isEmpty())
				appendList(html, code, name, value);
			html.append("</li>\n");
		}
		html.append("</ul>\n");
	}
}
