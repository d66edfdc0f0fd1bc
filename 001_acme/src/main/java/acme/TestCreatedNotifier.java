package acme;

import com.zenrano.xcommon.thread.CThread;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingWorker;

/**
 * The test-created notice: mails messageBody to the recipients with "[subjectContext] subjectTitle" as
 * subject; start runs a NotificationWorker.
 */
public class TestCreatedNotifier extends CThread
{
	private SwingWorker worker;

	final Vector recipients;
	final String subjectContext;
	final String subjectTitle;
	final String messageBody;
	File tempFolder;

	public TestCreatedNotifier(Vector recipients, String subjectContext, String subjectTitle, String messageBody)
	{
		this.recipients = recipients;
		this.subjectContext = subjectContext;
		this.subjectTitle = subjectTitle;
		this.messageBody = messageBody;
	}

	@Override
	public void stop()
	{
		worker.cancel(true);
	}

	@Override
	public void start()
	{
		worker = new NotificationWorker(this);
		worker.execute();
	}
}
