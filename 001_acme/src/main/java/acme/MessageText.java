package acme;

import java.util.Vector;

import com.zenrano.xagent.launcher.CExecutionStep;

/** a stored result message as the execution steps of a return status */
public class MessageText
{
	public static Vector<CExecutionStep> fromText(String text)
	{
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add(new CExecutionStep((short) 0, text));
		return steps;
	}
}
