package acme;

import com.zenrano.xcommon.thread.CThread;

import java.io.File;

import javax.swing.SwingWorker;

/**
 * A message mailed from a sender with a reply-to address; the subject names the item (group and code,
 * as numeric text) and the text when both are given. start runs a MailSendWorker.
 */
public class MailRequest extends CThread
{
	private SwingWorker worker;

	final String recipient;
	final String body;
	final String sender;
	final String replyAddress;
	final String messageGroup;
	final String messageCode;
	final String messageText;
	File tempFolder;

	public MailRequest(String recipient, String body, String sender, String replyAddress, String messageGroup, String messageCode, String messageText)
	{
		this.recipient = recipient;
		this.body = body;
		this.sender = sender;
		this.replyAddress = replyAddress;
		this.messageGroup = messageGroup;
		this.messageCode = messageCode;
		this.messageText = messageText;
	}

	@Override
	public void stop()
	{
		worker.cancel(true);
	}

	@Override
	public void start()
	{
		worker = new MailSendWorker(this);
		worker.execute();
	}
}
