package com.norletor.scheduler.http;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through Gmail's SMTP server, logged in as the given user. The system properties
 * mail.smtp.host, mail.smtp.port and mail.smtp.ssl.enable override the server settings.
 */
public class GmailSender {

	private final String user;
	private final String password;

	public GmailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Sends one message from sender to the comma-separated recipients.
	 */
	public void sendMail(String subject, String body, String sender, String recipients)
			throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
		props.put("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, new javax.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
	}
}
