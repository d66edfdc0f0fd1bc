/*
 * Turns plain text into a Vector of CNameAndDescriptionDescriptor objects, one per
 * whitespace-bounded "testcase" keyword. parse takes the text up to the first "do" as the name and
 * builds the description between root tags. parseClauses then consumes the rest one keyword or
 * text run per recursive call, and appendClause writes the steps and checks. The block flags,
 * state, name and description are instance fields reset for each scenario, so calls to parse on
 * one instance must not overlap.
 */
package acme;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.type.descriptor.CNameAndDescriptionDescriptor;
import com.zenrano.xcommon.utils.CTextUtils;

import java.util.Vector;

/**
* Parses plain-text test cases ("testcase", "do", "check", "and" clauses)
* into name and description descriptors.
*/
public class ScenarioParser
	implements ReportExportable, IConstants
{
	// I/o
	private final String source;
	private Vector scenarios;
	
	// Current scenario
	private StringBuffer description;
	private String name;

	// Parsing status
	private boolean hasAction = false;
	private boolean hasCheck = false;
	
	// Automaton: 1 = action, 2 = check
	private short state = 0;
	
	public ScenarioParser (String src)
	{
         // The padding lets keyword patterns that need whitespace on both sides match at the very
         // start or end of the text.
         this.source = " " + src + " ";
    } 

    public Vector parse ()
    {
    	scenarios = new Vector<>();

    	// Separate
    	String[] scen = source.split("( |\n|\r|\t)testcase( |\n|\r|\t)");
    	// Element 0, the text before the first "testcase", is skipped, so text without any
    	// "testcase" gives an empty Vector.
    	if (scen.length > 0) {

    		// For each
    		for (int i=1; i<scen.length; i++) {

    			// -- reset parsing status
    			hasAction = false;
    			hasCheck = false;
    			state = 0;
		
    			// -- trim
    			String cl = scen[i].trim();

    			// -- extract name
    			int j = CTextUtils.indexOfRegex (cl, "( |\n|\r|\t)do( |\n|\r|\t)");
    			// Without a "do", the whole text becomes the name, and the description gets only
    			// the root tags.
    			if (j < 0) j = Integer.MAX_VALUE;
    			name = cl.substring(0, j < Integer.MAX_VALUE ? j : cl.length());
    			
    			// -- skip name
    			cl = cl.substring (j < Integer.MAX_VALUE ? j : cl.length(), cl.length()).trim(); 
    			
    			// -- parse description
    			description = new StringBuffer ();
    			description.append(ObjectXml.rootOpenTag());
    			parseClauses (cl);
				// Close the open check block before the step that contains it.
				if (hasCheck) {
					description.append(ObjectXml.operatorCloseTag());
					description.append(ObjectXml.checksCloseTag());
				}
				if (hasAction) {
					description.append(ObjectXml.stepCloseTag());
				}				
    			description.append(ObjectXml.rootCloseTag());

    			// -- append descriptor
    			CNameAndDescriptionDescriptor nd = new CNameAndDescriptionDescriptor (name, description.toString());

    			// -- append scenario
    			scenarios.add(nd);
    		}
    	}
    	
    	return scenarios;
    }
    

	private void parseClauses (String cl)
	{
		// Determine next clause
		int i1 = CTextUtils.indexOfRegex (cl, "^do( |\n|\r|\t)|( |\n|\r|\t)do( |\n|\r|\t)");
		int i2 = CTextUtils.indexOfRegex (cl, "^check( |\n|\r|\t)|( |\n|\r|\t)check( |\n|\r|\t)");
		int i3 = CTextUtils.indexOfRegex (cl, "^and( |\n|\r|\t)|( |\n|\r|\t)and( |\n|\r|\t)");
		if (i1 < 0) i1 = Integer.MAX_VALUE;
		if (i2 < 0) i2 = Integer.MAX_VALUE;
		if (i3 < 0) i3 = Integer.MAX_VALUE;

		// Process next clause: a keyword switches the state and is skipped,
		// plain text up to the next keyword is appended in the current state
		int i = 0;
		int j = 0;
		// Example: "do open page check title shown and no error" gives step "open page", then
		// checks "title shown" and "no error". Skipping the keyword length plus one works both for
		// "do " at the start and for " do" after a space, because the leftover space is trimmed in
		// appendClause.
		if (i1 == 0) {
			state = 1;

			i = "do".length()+1;
			j = Math.min (i2, i3);
			j = j - i;
			
		} else if (i2 == 0) {
			state = 2;

			i = "check".length()+1;
			j = Math.min (i1, i3);
			j = j - i;

		} else if (i3 == 0) {
			// "and" keeps the current state
			i = "and".length()+1;
			j = Math.min (i1, i2);
			j = j - i;

		} else {
			// Text before the nearest keyword, or all of it if none is left, goes out in the
			// current state; in state 0 appendClause drops it.
			int j2 = Math.min(i1, Math.min(i2, i3));
			i = j2;
			if (j2 >= Integer.MAX_VALUE) {
				appendClause (cl, 0, cl.length(), state);
				return;
			}
			appendClause (cl, 0, j2, state);
		}

		// Recurse
		String cl2 = cl.substring(i);
		if (cl2.length() > 0) parseClauses(cl2);
	}

	private void appendClause (String txt, int i, int j, short state)
	{
		switch (state) {

			case 1:

    			// A new action closes any open check block and step first, so each "do" gets its
    			// own step.
    			if (hasCheck) {
					description.append(ObjectXml.operatorCloseTag());
					description.append(ObjectXml.checksCloseTag());
    				hasCheck = false;
				}
				if (hasAction) {
					description.append(ObjectXml.stepCloseTag());
					hasAction = false;
				}
    			description.append(
    				ObjectXml.stepObject(txt.substring(i, j).trim())
    			);
    			hasAction = true;
    			break;

			case 2:

				// Precondition on action bloc
				if (!hasAction) {
					description.append(ObjectXml.stepObject("-"));
					hasAction = true;
				}

				// Initialize check bloc
				if (!hasCheck) {
					// Only the first check of a block opens the checks tag and its operator; a
					// later "do" or the end of the scenario closes both.
					description.append(ObjectXml.checksOpenTag());
					description.append(
						ObjectXml.operatorObject(new StepOperator(
							(short)0
						))
					);
				}

				// Append
    			description.append(
    				ObjectXml.checkObject(txt.substring(i, j).trim())
    			);
    			hasCheck = true;
    			break;

			default:
				break;
		}
	}
}
