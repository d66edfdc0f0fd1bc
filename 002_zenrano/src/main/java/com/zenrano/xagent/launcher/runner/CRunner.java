package com.zenrano.xagent.launcher.runner;

import com.zenrano.xcommon.IConstantsResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Runner allowing to execute a command. The redirection of the trace is managed.
 *
 */
public class CRunner implements IConstantsResults, IRunner
{
	/**
	 * The associated process in construction.
	 */
	private final ProcessBuilder	processBuilder;

	/**
	 * The associated process.
	 */
	private Process					process;

	/**
	 * The test reference.
	 */
	private final String			testRef;

	/**
	 * The command to execute.
	 */
	private final String			command;

	/**
	 * The environment associated to the runner and that must be used for the
	 * process.
	 */
	private final Hashtable<String, String>	environment;

	/**
	 * The working directory for the execution.
	 */
	private final File				workingDir;

	/**
	 * The exit status of the process (if it has terminated).
	 */
	private int						exitValue;

	/**
	 * Default creator.
	 * 
	 * @param testRef
	 *            the test reference.
	 * @param command
	 *            the command to execute (and its parameters).
	 */
	public CRunner(String testRef, String command)
	{
		this(testRef, command, null);
	}

	/**
	 * Creates a runner in a specific working directory.
	 * 
	 * @param testRef
	 *            the test reference.
	 * @param command
	 *            the command to execute (and its parameters).
	 * @param workingDir
	 *            the working directory for the execution.
	 */
	public CRunner(String testRef, String command, File workingDir)
	{
		this(testRef, command, new Hashtable<String, String>(), workingDir);
	}

	/**
	 * Creates a runner in a specific working directory.
	 * 
	 * @param testRef
	 *            the test reference.
	 * @param command
	 *            the command to execute (and its parameters).
	 * @param environment
	 *            the environment for this process (partial or full copy of the
	 *            environment variables of the application).
	 * @param workingDir
	 *            the working directory for the execution.
	 */
	public CRunner(String testRef, String command, Hashtable<String, String> environment, File workingDir)
	{
		this.testRef = testRef;
		this.command = command;
		this.environment = environment;
		this.workingDir = workingDir;

		// convert the command String to a vector, using proper sequencer and
		// separators
		Vector<String> commandVector = commandStringToArray(command, System.getProperty(
				"os.name").startsWith("Windows"));
		System.out.println("process builder's commmand vector:");
		for (int ii = 0; ii < commandVector.size(); ii++)
		{
			System.out.println("- " + commandVector.get(ii));
		}

		// create the process builder to fit the process execution needs.
		processBuilder = new ProcessBuilder(commandVector);
		processBuilder.directory(workingDir);
		// all the environment is already predefined so update certain values of
		// this environment:
		Map<String, String> processBuilderEnvironment = processBuilder.environment();
		String processBuilderEnvKey;
		for (Enumeration<String> names = environment.keys(); names.hasMoreElements();)
		{
			// set the value for each property of the environment
			processBuilderEnvKey = names.nextElement();
			processBuilderEnvironment.put(processBuilderEnvKey, environment
					.get(processBuilderEnvKey));
		}
	}

	/**
	 * Decodes a command String into a vector of String ready to be used in a
	 * new ProcessBuilder for instance. It manages the command differently
	 * depending if an additional parameter contains several parts separated
	 * with spaces (MS-Windows method) or with quotes ('parts like this' for
	 * Unix method).
	 * 
	 * @param command
	 *            the command to execute as a unique String.
	 * @param isWindowsCommand
	 *            Is the command considered as a MS-Windows one?
	 * @return an array containing all the composing parts of the command now in
	 *         different slots.
	 */
	public static Vector<String> commandStringToArray(String command, boolean isWindowsCommand)
	{
		Vector<String> result = new Vector<String>();
		if (isWindowsCommand)
		{
			String[] array = command.trim().split(" ");
			for (int ii = 0; ii < array.length; ii++)
			{
				result.add(array[ii]);
			}
		}
		else
		{
			String[] array1 = command.split("\\x27");
			for (int ii = 0; ii < array1.length; ii++)
			{
				String currentPart = array1[ii].trim();
				if (ii != 0 || currentPart.length() != 0)
				{ // skip an empty first part
					if (ii != array1.length - 1 || currentPart.length() != 0)
					{ // skip an empty last part
						if (ii % 2 == 1)
						{
							// odd: a quoted parameter
							result.add(currentPart.trim());
						}
						else
						{
							// even: other parameters
							String[] array2 = currentPart.trim().split(" ");
							for (int jj = 0; jj < array2.length; jj++)
							{
								if (array2[jj].trim().length() > 0)
									result.add(array2[jj].trim());
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Redirects the trace without manipulation.
	 */
	private void redirectTrace()
	{
		// the process field is reset when the execution ends: read the stream of this one
		final Process process = this.process;
		new Thread()
			{
				@Override
				public void run()
				{
					byte[] buffer = new byte[10];
					int nbBytes = buffer.length;
					while (nbBytes != -1)
					{
						try
						{
							nbBytes = process.getInputStream().read(buffer);
						}
						catch (Exception e)
						{
							System.out.println("---------------------------------------------------------------------------------------------------------------");
							System.out.println("Exception "
									+ e
									+ " catched while redirecting trace: "
									+ e.getMessage());
							System.out.println("---------------------------------------------------------------------------------------------------------------");
							break;
						}
						if (nbBytes != -1)
						{
							System.out.write(buffer, 0, nbBytes);
						}
					}
					System.out.println();
				}
			}.start();
	}

	/**
	 * Redirects the trace without manipulation and to a specific file.
	 * 
	 * @param file the specific file to which to write the redirection of the
	 *            trace.
	 */
	private void redirectTraceToFile(final File file)
	{
		final Process process = this.process;
		new Thread()
			{
				@Override
				public void run()
				{
					FileOutputStream fos;
					try
					{
						fos = new FileOutputStream(file);
					}
					catch (FileNotFoundException ex)
					{
						System.out.println("---------------------------------------------------------------------------------------------------------------");
						System.out.println("Could not create the file output stream to " + file);
						System.out.println("---------------------------------------------------------------------------------------------------------------");
						return;
					}
					byte[] buffer = new byte[10];
					int nbBytes = buffer.length;
					while (nbBytes != -1)
					{
						try
						{
							nbBytes = process.getInputStream().read(buffer);
							if (nbBytes != -1)
								fos.write(buffer, 0, nbBytes);
						}
						catch (Exception e)
						{
							System.out.println("---------------------------------------------------------------------------------------------------------------");
							System.out.println("Exception "
									+ e
									+ " catched while redirecting trace: "
									+ e.getMessage());
							System.out.println("---------------------------------------------------------------------------------------------------------------");
							break;
						}
					}
					try
					{
						fos.close();
					}
					catch (IOException ex)
					{
						System.out.println("---------------------------------------------------------------------------------------------------------------");
						System.out.println("Could not close the file output stream to " + file);
						System.out.println("---------------------------------------------------------------------------------------------------------------");
					}
					System.out.println();
				}
			}.start();
	}

	/**
	 * Requested action, waiting for the end of the execution. If an error
	 * occurs, it is displayed in the terminal.
	 * 
	 * @param action the code of the action (0: execution, 1: destruction).
	 * @return 1 if the action succeeded, 2 otherwise.
	 */
	public short requestAction(short action)
	{
		// -2: wait for the end of the execution
		return requestAction(action, (short) -2);
	}

	/**
	 * Requested action. If an error occurs, it is displayed in the terminal.
	 * 
	 * @param action the code of the action (0: execution, 1: destruction).
	 * @param option for an execution, -2 to wait for the end of the execution,
	 *            -1 not to wait for it.
	 * @return 1 if the action succeeded, 2 otherwise.
	 */
	public short requestAction(short action, short option)
	{
		return requestAction(action, option, null);
	}

	/**
	 * Requested action. If an error occurs, it is displayed in the terminal.
	 * 
	 * @param action the code of the action (0: execution, 1: destruction).
	 * @param option for an execution, -2 to wait for the end of the execution,
	 *            -1 not to wait for it.
	 * @param traceFile the file to which to direct the trace of the
	 *            execution. If <code>null</code> it is redirected through
	 *            the current standard trace.
	 * @return 1 if the action succeeded, 2 otherwise.
	 */
	public short requestAction(short action, short option, File traceFile)
	{
		switch (action)
		{
			case 0 : // execution
				switch (option)
				{
					case -2 : // wait for the end of the execution
						System.out.println("about to start process with option WAIT_END_OF_EXECUTION");
						System.out.println(this);
						try
						{
							processBuilder.redirectErrorStream(true);
							process = processBuilder.start();
							// redirect the trace to an appropriated file if needed
							if (traceFile != null)
							{
								redirectTraceToFile(traceFile);
							}
							else
							{
								redirectTrace();
							}
						}
						catch (IOException ioException)
						{
							System.out.println("exception while running the process: "
									+ ioException.getMessage());
							if (process != null)
							{
								process.destroy();
							}
							return 2;
						}

						// now that the process has been started, wait for it to end:
						exitValue = 1;
						try
						{
							exitValue = process.waitFor();
						}
						catch (InterruptedException interruptedException)
						{
							System.out.println("exception while waiting for the end of the process: "
									+ interruptedException.getMessage());
							if (process != null)
							{
								process.destroy();
							}
							return 2;
						}

						System.out.println("Process exit with:" + exitValue);
						if (process != null)
						{
							process.destroy();
						}

						process = null;
						if (exitValue == 0)
						{
							return 1;
						}
						return 2;

						case -1 : // do not wait for the end of the execution
							System.out.println("about to start process with option DO_NOT_WAIT_END_OF_EXECUTION");
							System.out.println(this);
							try
							{
								processBuilder.redirectErrorStream(true);
								process = processBuilder.start();
								if (traceFile != null)
								{
									redirectTraceToFile(traceFile);
								}
								else
								{
									redirectTrace();
								}
								return 1;
							}
							catch (IOException ioException)
							{
								System.out.println("exception while running the process: "
										+ ioException.getMessage());
								if (process != null)
								{
									process.destroy();
								}
								return 2;
							}
							default :
								return 2;
				}

			case 1 : // destruction
				System.out.println("about to stop process");
				System.out.println(this);

				if (process != null)
				{
					process.destroy();
				}

				process = null;

				System.out.println("Process destroyed");
				return 1;

				default :
					return 2;
		}
	}

	/**
	 * Kills the last started process, if any.
	 * 
	 * It may be difficult for the asynchronous mode to know when the process
	 * has ended, so just get rid of the whole process. After being killed, a
	 * new process, may be started with this instance again.
	 */
	public void killProcess()
	{
		if (process != null)
		{
			process.destroy();
		}
	}

	/**
	 * Gives access to the test reference.
	 * 
	 * @return the test reference.
	 */
	public String getTestRef()
	{
		return testRef;
	}

	/**
	 * Gives the exit value associated to the (last executed process). If no
	 * process has been run, it return 0.
	 * 
	 * @return the exit value of the selected process
	 */
	public int getExitValue()
	{
		return exitValue;
	}

	/**
	 * Gives the started process.
	 * 
	 * @return <code>null</code> if no process has been started so far, the
	 *         associated process otherwise.
	 */
	public Process getProcess()
	{
		return process;
	}

	/**
	 * Display the most significant data for this runner: the command with its
	 * working directory and environment.
	 * 
	 * @return the command, its working directory and its environment.
	 */
	@Override
	public String toString()
	{
		return "\n------------------------------------------------------\n" + command
				+ "\n\nfrom directory [" + workingDir + "]\nusing environment ["
				+ environment + "])\n------------------------------------------------------\n";
	}
}
