package acme;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
* Simple WindowListener that exits the JVM on window closing.
**/
class ExitOnCloseListener extends WindowAdapter
{
	/**
	* Calls System.exit(0) when receiving a windowClosing event.
	**/
	@Override
	public void windowClosing(WindowEvent e)
					{System.exit(0);}
}
