/*
 * Sends a plain-text UTF-8 e-mail over authenticated SMTP to a fixed host and port. The caller
 * passes the login to the constructor, sets recipients, sender, subject and body, then calls send.
 * The class is its own Authenticator, so the session gets the constructor's credentials from
 * getPasswordAuthentication.
 */
package com.lannemex;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// Envia un correo por SMTP con el usuario y la clave dados
public class Mail extends Authenticator {

	private static final String HOST = "smtp.shopdata.example";
	private static final String PORT = "25";

	private String user, password, from = "", subject = "", body = "";
	private String[] to = {};

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean send() throws Exception {
		// Returns false without contacting the server when the recipient array, sender, subject or
		// body is empty; a null in any of these throws here instead.
		if (to.length == 0 || from.equals("") || subject.equals("") || body.equals("")) {
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", HOST);
		props.put("mail.smtp.port", PORT);
		props.put("mail.smtp.auth", "true");
		MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addressTo = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			// A malformed address throws AddressException here, before anything is sent.
			addressTo[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		msg.setText(body, "UTF-8");
		// Transport.send connects, authenticates and sends; failures propagate as exceptions, so
		// true means the server accepted the message.
		Transport.send(msg);
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
