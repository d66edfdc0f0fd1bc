package com.zenrano.xcommon;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through an SMTP server: plain, SSL (SMTPS) or TLS (STARTTLS), with authentication
 * when a username is given. Bodies are HTML (UTF-8) unless a format says otherwise; files handed
 * with a mail go inline when the body refers to them as "cid:&lt;file name&gt;", else as
 * attachments. Every sendMail answers true when the server accepted the mail.
 */
public class CMailFactory
{
	private final Session session;
	private final String from;

	/**
	 * @param session    the mail session to use, or null to build one from the other arguments
	 * @param tlsVersion the TLS protocol(s) to use with TLS, e.g. "TLSv1.2"; empty for the default
	 */
	public CMailFactory(Session session, String host, String port, String from, final String username, final String password,
			boolean ssl, boolean tls, String tlsVersion, boolean debug)
	{
		this.from = from;
		if (session == null) {
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);
			props.put("mail.smtp.ssl.enable", "" + ssl);
			props.put("mail.smtp.starttls.enable", "" + tls);
			props.put("mail.smtp.starttls.required", "" + tls);
			if (tls && tlsVersion != null && tlsVersion.length() > 0) props.put("mail.smtp.ssl.protocols", tlsVersion.replace("TLSv1.0", "TLSv1"));
			Authenticator authenticator = null;
			if (username != null && username.length() > 0) {
				props.put("mail.smtp.auth", "true");
				authenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password);
					}
				};
			}
			session = Session.getInstance(props, authenticator);
		}
		session.setDebug(debug);
		this.session = session;
	}

	public boolean sendMail(String to, String subject, String body)
	{
		return sendMail(to, subject, body, from, null);
	}

	public boolean sendMail(Vector to, String subject, String body)
	{
		return sendMail(to, null, subject, body, null, null);
	}

	/**
	 * @param cc the addresses put in copy
	 */
	public boolean sendMail(String to, Vector cc, String subject, String body)
	{
		Vector recipients = new Vector();
		recipients.add(to);
		return sendMail(recipients, cc, subject, body, null, null);
	}

	/**
	 * @param sender       the From address (the configured one when null or empty)
	 * @param replyAddress the Reply-To address (none when null or empty)
	 */
	public boolean sendMail(String to, String subject, String body, String sender, String replyAddress)
	{
		Vector recipients = new Vector();
		recipients.add(to);
		return send(recipients, null, subject, body, null, null, sender, replyAddress);
	}

	/**
	 * @param format      the body's MIME type ("text/html" when null or empty, or e.g. "text/plain")
	 * @param attachments the files (File or path String) sent with the mail
	 */
	public boolean sendMail(Vector to, Vector cc, String subject, String body, String format, Vector attachments)
	{
		return send(to, cc, subject, body, format, attachments, from, null);
	}

	private boolean send(Vector to, Vector cc, String subject, String body, String format, Vector attachments, String sender, String replyAddress)
	{
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sender == null || sender.length() == 0 ? from : sender));
			if (replyAddress != null && replyAddress.length() > 0) message.setReplyTo(InternetAddress.parse(replyAddress));
			for (Object address : to) message.addRecipients(Message.RecipientType.TO, InternetAddress.parse("" + address));
			if (cc != null) {
				for (Object address : cc) message.addRecipients(Message.RecipientType.CC, InternetAddress.parse("" + address));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			String contentType = (format == null || format.length() == 0 ? "text/html" : format) + "; charset=UTF-8";
			if (attachments == null || attachments.isEmpty()) {
				message.setContent(body, contentType);
			} else {
				MimeMultipart related = new MimeMultipart("related");
				MimeMultipart mixed = new MimeMultipart("mixed");
				MimeBodyPart text = new MimeBodyPart();
				text.setContent(body, contentType);
				related.addBodyPart(text);
				for (Object attachment : attachments) {
					File file = attachment instanceof File ? (File) attachment : new File("" + attachment);
					MimeBodyPart part = new MimeBodyPart();
					part.setDataHandler(new DataHandler(new FileDataSource(file)));
					part.setFileName(file.getName());
					if (body.contains("cid:" + file.getName())) {
						part.setContentID("<" + file.getName() + ">");
						part.setDisposition(MimeBodyPart.INLINE);
						related.addBodyPart(part);
					} else {
						part.setDisposition(MimeBodyPart.ATTACHMENT);
						mixed.addBodyPart(part);
					}
				}
				MimeBodyPart relatedPart = new MimeBodyPart();
				relatedPart.setContent(related);
				mixed.addBodyPart(relatedPart, 0);
				message.setContent(mixed);
			}
			Transport.send(message);
			return true;
		} catch (Exception e) {
			System.err.println("mail \"" + subject + "\" not sent: " + e);
			return false;
		}
	}
}
