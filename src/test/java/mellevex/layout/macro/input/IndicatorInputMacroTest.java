/*
 * Builds IndicatorInputMacro from small layout files whose #type line varies, and renders the
 * addendum.normality field of a one-row data source in editing and viewing parts.
 * CONF/normality.cfg is written per test and deleted after each. The expected strings show how
 * that file's settings change the output: whether the field is shown, its label, the default for
 * empty or unknown values, and the texts for normal and abnormal.
 */
package mellevex.layout.macro.input;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import testkit.Kit;

/**
 * The normality field addendum.normality in its layout, with the settings of CONF/normality.cfg.
 */
class IndicatorInputMacroTest
{
	static final String CFG = IMEnvBase.getEnv("CONF") + "/normality.cfg";

	@AfterEach
	void clean()
	{
		new File(CFG).delete();
	}

	/** One row holding the normality value. */
	static LayoutDataSource row(String value, boolean editable)
	{
		return new LayoutDataSource()
		{
			public String getFormInputName(FieldPointer fp)
			{
				// Form names take the form in_OBJECT_FIELD, so the field becomes
				// in_addendum_normality in the expected HTML.
				return "in_" + fp.getObject() + "_" + fp.getField();
			}

			public String getValue(FieldPointer fp)
			{
				// Any field but addendum.normality gets null.
				return fp.equals(new FieldPointer("addendum", "normality")) ? value : null;
			}

			public boolean isEditable(FieldPointer fp)
			{
				return editable;
			}

			public boolean next()
			{
				return false;
			}
		};
	}

	static IndicatorInputMacro macro(String types) throws Exception
	{
		// The file is named after the trimmed types, so "report external" writes "report
		// external.lay".
		String path = "target/zz9lay/" + types.trim() + ".lay";
		Kit.write(path, "#type " + types + "\naddendum.normality Normality\n");
		return new IndicatorInputMacro(new LayoutRoot(path));
	}

	@Test
	void externalLayoutAndHiddenNormality() throws Exception
	{
		// A layout typed external is expected to render nothing for the field, and
		// ShowNormality=no to render the indent followed by &nbsp;.
		assertEquals("", macro("report external").getHtml("  ", LayoutPart.EDITING, row("NORMAL", true), "n"));
		Kit.write(CFG, "ShowNormality=no\n");
		assertEquals("  &nbsp;\n", macro("report").getHtml("  ", LayoutPart.EDITING, row("NORMAL", true), "n"));
	}

	@Test
	void editingShowsHiddenInputCheckboxAndScript() throws Exception
	{
		Kit.write(CFG, "NormalityLabel=Is normal\nNormalByDefault=no\n");
		IndicatorInputMacro m = macro("report");
		String html = m.getHtml("  ", LayoutPart.EDITING, row("NORMAL", true), "n");
		// When editing, the hidden input carries the value and the checkbox mirrors it, checked
		// for NORMAL. The checkbox calls maintainInput on key-up and mouse-up, and a script
		// registers the input under the field name.
		assertEquals("  <input id=\"in_addendum_normality\" type=hidden name=\"in_addendum_normality\" value=\"NORMAL\">\n"
		    + "  <nobr>Is normal <input id=\"ch_in_addendum_normality\" type=checkbox "
		    + "onkeyup=\"maintainInput('in_addendum_normality')\" onmouseup=\"maintainInput('in_addendum_normality')\" checked></nobr>\n"
		    + "  <script language=javascript>registerInput(\"in_addendum_normality\",\"normality\");</script>\n", html);
		html = m.getHtml("", LayoutPart.EDITING, row("ABNORMAL", true), "n");
		assertTrue(html.contains("value=\"ABNORMAL\"") && !html.contains("checked"), html);
		// an unknown or empty value takes NormalByDefault
		html = m.getHtml("", LayoutPart.EDITING, row("maybe", true), "n");
		assertTrue(html.contains("value=\"ABNORMAL\"") && !html.contains("checked"), html);
		// With NormalByDefault=yes, an empty value becomes NORMAL and the box is checked.
		Kit.write(CFG, "NormalByDefault=yes\n");
		html = m.getHtml("", LayoutPart.EDITING, row("", true), "n");
		assertTrue(html.contains("value=\"NORMAL\"") && html.contains(" checked>"), html);
	}

	@Test
	void viewingOrNotEditableShowsConfiguredText() throws Exception
	{
		// NormalValue is expected to be inserted as given, markup included.
		Kit.write(CFG, "NormalValue=<b>ok</b>\nAbnormalValue=see report\nUnknownIsNormal=yes\nNormalByDefault=no\n");
		IndicatorInputMacro m = macro("report");
		assertEquals(" <b>ok</b>", m.getHtml(" ", LayoutPart.VIEWING, row("NORMAL", true), "n"));
		// A field that is not editable renders as text even in an editing part.
		assertEquals(" see report", m.getHtml(" ", LayoutPart.EDITING, row("ABNORMAL", false), "n"));
		// an empty value takes UnknownIsNormal, not NormalByDefault
		assertEquals("<b>ok</b>", m.getHtml("", LayoutPart.VIEWING, row(null, true), "n"));
		Kit.write(CFG, "UnknownIsNormal=no\nNormalByDefault=yes\n");
		// No AbnormalValue is set here, so the text is expected to fall back to Abnormal.
		assertEquals("Abnormal", m.getHtml("", LayoutPart.VIEWING, row("", true), "n"));
	}
}
