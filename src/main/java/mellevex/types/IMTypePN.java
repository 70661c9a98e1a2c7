package mellevex.types;

/**
 * A DICOM person name, Family^Given^Middle^Prefix^Suffix, shown as "Family, Given Middle".
 */
public class IMTypePN extends IMType
{
	public String displayText(String value)
	{
		if (value == null)
			return "";
		String[] parts = (value + "^^^").split("\\^", -1);
		String given = (parts[1].trim() + " " + parts[2].trim()).trim();
		return given.length() == 0 ? parts[0].trim() : parts[0].trim() + ", " + given;
	}
}
