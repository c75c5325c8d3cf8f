/*
 * Stores the fields of one user import line in a map keyed by field name. Every setter trims its
 * value and removes the key when given null, so a getter returns null for an unset field. Group
 * membership is held in ten ordered slots, PARENT1 to PARENT10: addGroup fills the first empty
 * slot, and toPath joins the filled slots from PARENT10 down to PARENT1 with backslashes. clear
 * empties every field, while clearParents empties slots 2 to 10 and keeps PARENT1.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Values of one import line, keyed by field name.
 */
public class UserImportRecord
{
	private static final String logSource = "gaiImportLine";
	//id
	private static final String ID_KEY = "ID";
	//email
	private static final String EMAIL_KEY = "EMAIL";
	//full name
	private static final String FULLNAME_KEY = "FULLNAME";
	//Org Group 1
	private static final String PARENT1_KEY = "PARENT1";
	//Org Group 2
	private static final String PARENT2_KEY = "PARENT2";
	//Org Group 3
	private static final String PARENT3_KEY = "PARENT3";
	//Org Group 4
	private static final String PARENT4_KEY = "PARENT4";
	//Org Group 5
	private static final String PARENT5_KEY = "PARENT5";
	//Org Group 6
	private static final String PARENT6_KEY = "PARENT6";
	//Org Group 7
	private static final String PARENT7_KEY = "PARENT7";
	//Org Group 8
	private static final String PARENT8_KEY = "PARENT8";
	//Org Group 9
	private static final String PARENT9_KEY = "PARENT9";
	//Org Group 10
	private static final String PARENT10_KEY = "PARENT10";
	//Block Policy
	private static final String BLOCK_POLICY_KEY = "BLOCK_POLICY";
	/**
	 * Holds only keys that have a non-null value; a missing key is how a field reads as unset.
	 */
	private final Map<String, String> values;

	public UserImportRecord()
	{
		values = new HashMap<>();
	}
	
	public void clear()
	{
		values.clear();
	}
	
	/**
	 * Slots fill in order, so the first call sets PARENT1 and the second sets PARENT2. A slot
	 * counts as used whenever its key is present, even if it holds an empty string, so a blank
	 * group still takes a slot after trimming. Once all ten slots are set, further groups are
	 * dropped and only logged. A null group leaves every slot as it was.
	 */
	public void addGroup(String group)
	{
		if (getParent1() == null)
		{
			setParent1(group);
		}
		else if (getParent2() == null)
		{
			setParent2(group);
		}
		else if (getParent3() == null)
		{
			setParent3(group);
		}
		else if (getParent4() == null)
		{
			setParent4(group);
		}
		else if (getParent5() == null)
		{
			setParent5(group);
		}
		else if (getParent6() == null)
		{
			setParent6(group);
		}
		else if (getParent7() == null)
		{
			setParent7(group);
		}
		else if (getParent8() == null)
		{
			setParent8(group);
		}
		else if (getParent9() == null)
		{
			setParent9(group);
		}
		else if (getParent10() == null)
		{
			setParent10(group);
		}
		else
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(logSource, "addGroup",
						"ERROR: Could not add group (" + group + ") because of depth limit. (" + getParent10() + " - " + getParent9() + " - " + getParent8() + " - "
						+ getParent7() + " - " + getParent6() + " - " + getParent5() + " - " + getParent4() + " - " + getParent3() + " - " + getParent2() + " - " + getParent1()
						+ ")");
			}
		}
	}

	@Override
	public String toString()
	{
		// The order of fields in this text is not fixed, because it follows HashMap iteration
		// order.
		return values.toString();
	}
	
	public String toPath()
	{
		// Example: after addGroup("Sales") and then addGroup("East"), PARENT1 is Sales and PARENT2
		// is East, giving "East\Sales". Each slot is tested on its own, so empty slots are
		// skipped. If PARENT1 is unset but higher slots are set, the path ends with a backslash,
		// and with no slots set the result is empty.
		final StringBuffer buf = new StringBuffer();
		if (getParent10() != null)
		{
			buf.append(getParent10()).append("\\");
		}
		if (getParent9() != null)
		{
			buf.append(getParent9()).append("\\");
		}
		if (getParent8() != null)
		{
			buf.append(getParent8()).append("\\");
		}
		if (getParent7() != null)
		{
			buf.append(getParent7()).append("\\");
		}
		if (getParent6() != null)
		{
			buf.append(getParent6()).append("\\");
		}
		if (getParent5() != null)
		{
			buf.append(getParent5()).append("\\");
		}
		if (getParent4() != null)
		{
			buf.append(getParent4()).append("\\");
		}
		if (getParent3() != null)
		{
			buf.append(getParent3()).append("\\");
		}
		if (getParent2() != null)
		{
			buf.append(getParent2()).append("\\");
		}
		if (getParent1() != null)
		{
			buf.append(getParent1());
		}
		return buf.toString();
	}
	
	/**
	 * Because PARENT1 is kept, the next addGroup fills PARENT2.
	 */
	public void clearParents()
	{
		setParent2(null);
		setParent3(null);
		setParent4(null);
		setParent5(null);
		setParent6(null);
		setParent7(null);
		setParent8(null);
		setParent9(null);
		setParent10(null);
	}

	public final String getId()
	{
		return values.get(ID_KEY);
	}

	public final String getEmail()
	{
		return values.get(EMAIL_KEY);
	}

	public final String getFullname()
	{
		return values.get(FULLNAME_KEY);
	}

	public final String getParent1()
	{
		return values.get(PARENT1_KEY);
	}

	public final String getParent2()
	{
		return values.get(PARENT2_KEY);
	}

	public final String getParent3()
	{
		return values.get(PARENT3_KEY);
	}

	public final String getParent4()
	{
		return values.get(PARENT4_KEY);
	}

	public final String getParent5()
	{
		return values.get(PARENT5_KEY);
	}

	public final String getParent6()
	{
		return values.get(PARENT6_KEY);
	}

	public final String getParent7()
	{
		return values.get(PARENT7_KEY);
	}

	public final String getParent8()
	{
		return values.get(PARENT8_KEY);
	}

	public final String getParent9()
	{
		return values.get(PARENT9_KEY);
	}

	public final String getParent10()
	{
		return values.get(PARENT10_KEY);
	}

	public final String getBlockPolicy()
	{
		return values.get(BLOCK_POLICY_KEY);
	}

	/**
	 * Example: " jdoe " is stored as "jdoe". A whitespace-only id becomes the empty string and
	 * stays present, unlike null.
	 */
	public final void setId(String id)
	{
		if (id != null)
		{
			values.put(ID_KEY, id.trim());
		}
		else
		{
			values.remove(ID_KEY);
		}
	}

	public final void setEmail(String id)
	{
		if (id != null)
		{
			values.put(EMAIL_KEY, id.trim());
		}
		else
		{
			values.remove(EMAIL_KEY);
		}
	}

	public final void setFullname(String id)
	{
		if (id != null)
		{
			values.put(FULLNAME_KEY, id.trim());
		}
		else
		{
			values.remove(FULLNAME_KEY);
		}
	}

	public final void setParent1(String id)
	{
		if (id != null)
		{
			values.put(PARENT1_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT1_KEY);
		}
	}

	public final void setParent2(String id)
	{
		if (id != null)
		{
			values.put(PARENT2_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT2_KEY);
		}
	}

	public final void setParent3(String id)
	{
		if (id != null)
		{
			values.put(PARENT3_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT3_KEY);
		}
	}

	public final void setParent4(String id)
	{
		if (id != null)
		{
			values.put(PARENT4_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT4_KEY);
		}
	}

	public final void setParent5(String id)
	{
		if (id != null)
		{
			values.put(PARENT5_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT5_KEY);
		}
	}

	public final void setParent6(String id)
	{
		if (id != null)
		{
			values.put(PARENT6_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT6_KEY);
		}
	}

	public final void setParent7(String id)
	{
		if (id != null)
		{
			values.put(PARENT7_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT7_KEY);
		}
	}

	public final void setParent8(String id)
	{
		if (id != null)
		{
			values.put(PARENT8_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT8_KEY);
		}
	}

	public final void setParent9(String id)
	{
		if (id != null)
		{
			values.put(PARENT9_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT9_KEY);
		}
	}

	public final void setParent10(String id)
	{
		if (id != null)
		{
			values.put(PARENT10_KEY, id.trim());
		}
		else
		{
			values.remove(PARENT10_KEY);
		}
	}

	public final void setBlockPolicy(String id)
	{
		if (id != null)
		{
			values.put(BLOCK_POLICY_KEY, id.trim());
		}
		else
		{
			values.remove(BLOCK_POLICY_KEY);
		}
	}
}
