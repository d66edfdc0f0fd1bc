/*
 * Holds the outcome of one completion call in public fields: a short result code, the response
 * text, stop reason, error message, and the input and output token counts.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

public class CompletionResult extends CDescriptor {

	public short result;

	public String response;

	public String stopReason;

	public String errorMessage;

	public int tokensIn,
		tokensOut;

	@Override
	public String toString()
	{
		// Builds a ruled block with one labelled line per field; a null string prints as "null".
		final StringBuffer s = new StringBuffer();
		s.append("\n-----------------------------------------------------\n");
		s.append("result       = " + result + "\n");
		s.append("response     = " + response + "\n");
		s.append("stopReason   = " + stopReason + "\n");
		s.append("errorMessage = " + errorMessage + "\n");
		s.append("tokensIn     = " + tokensIn + "\n");
		s.append("tokensOut    = " + tokensOut + "\n");
		s.append("-----------------------------------------------------\n");
		return s.toString();
	}


		
}
