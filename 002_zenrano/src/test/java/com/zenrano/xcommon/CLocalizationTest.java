/*
 * Looks up English terms from the XSTUDIO bundle and checks that arguments which are themselves
 * keys, such as element.campaign, are translated before they are put into the term, while plain
 * values like 3 pass through unchanged.
 */
package com.zenrano.xcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CLocalizationTest
{
	private final CLocalization localization = new CLocalization("XSTUDIO", "en", "US");

	@Test
	void translatesKeyArgumentsBeforeSubstitution()
	{
		assertEquals("No campaign is selected.", localization.getTerm("error.content._Missing_selection", "element.campaign"));
		assertEquals("This SUT is covered by 3 requirements.",
				localization.getTerm("label.This_object_is_covered_by", "element.This_sut", "element.requirements", "3"));
		assertEquals("requirements: 5 success, 1 failure, 0 not tested, 2 not executable, 0 partially tested.",
				localization.getTerm("label.Requirement_or_specification_results_information", "5", "for_future_quality", "1", "0", "2", "0", "element.requirements"));
		assertEquals("The file xstudio.conf is missing.", localization.getTerm("error.content._Missing_file", "xstudio.conf"));
	}

	@Test
	void missingKeysFallBackToTheKey()
	{
		// requirement_type.Undefined yields only Undefined, while a free text given with the true
		// flag and an unknown label key both come back as written.
		assertEquals("Undefined", localization.getTerm("requirement_type.Undefined"));
		assertEquals("My custom type", localization.getTerm("My custom type", true));
		assertEquals("label.No_such_term", localization.getTerm("label.No_such_term"));
	}
}
