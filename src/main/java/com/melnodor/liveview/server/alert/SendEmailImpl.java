/*
 * Sends an email for each alert event through a JavaMail Session that the constructor builds once
 * from system properties. The SMTP host, port, optional local host name, authentication and SSL
 * settings are all fixed at construction. doAction substitutes alert fields into the To, Cc and
 * Bcc lists, the subject and the body, builds a MimeMessage with the configured From and Reply-To,
 * and sends it. validateAction rejects a SendEmail action that has no recipient in any of the
 * three lists.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEmailImpl implements IAction{
	private Logger logger = LoggerFactory.getLogger(SendEmailImpl.class);
	
	private final String LIVEVIEW_EMAIL_FROM = Util.getSystemProperty("liveview.alert.email.from","alert-server@mail.example");
	private final String LIVEVIEW_EMAIL_REPLYTO = Util.getSystemProperty("liveview.alert.email.replyto","alert-server@mail.example");
	
	/**
	 * Used as mail.smtp.localhost only when it is set and not blank.
	 */
	private final String smtpClient = Util.getSystemProperty("liveview.alert.email.smtpclient", null);
	private final String smtpServer = Util.getSystemProperty("liveview.alert.email.smtpServer","smtp.example");
	private final String smtpPort = Util.getSystemProperty("liveview.alert.email.smtpPort", "25");
	private final boolean useAuthentication = Util.getBooleanSystemProperty("liveview.alert.email.useAuthentication", false);
	private final boolean useSSL = Util.getBooleanSystemProperty("liveview.alert.email.useSSL", false);
	private final String username = Util.getSystemProperty("liveview.alert.email.username", null);
	private final String password = Util.getSystemProperty("liveview.alert.email.password","yourEmailPassword");
	private final boolean enableSMTPDebugging = Util.getBooleanSystemProperty("liveview.alert.email.enableSMTPDebugging", false);

	private	final String sendContentType = System.getProperty("liveview.alert.email.default.contenttype", "text/html");
	
	private Session session;
	
	public SendEmailImpl() {
		Properties props = new Properties();
		if (smtpClient != null && smtpClient.trim().length() > 0)
			props.put("mail.smtp.localhost", smtpClient);
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", ""+smtpPort);
		// mail.smtp.auth is set to match whether an Authenticator is attached below.
		props.put("mail.smtp.auth", useAuthentication ? "true" : "false");
		
		// With SSL, connections are made by an SSL socket factory on the same port; fallback false
		// stops JavaMail from retrying over a plain socket, and quitwait false closes without
		// waiting for the reply to QUIT.
		if (useSSL) {
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.socketFactory.port", ""+smtpPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtp.quitwait", "false");
		}
		
		// The Authenticator hands the configured username and password to the session only when
		// authentication is enabled.
		if (!useAuthentication)
			session = Session.getInstance(props);
		else
			session = Session.getInstance(props,
					new Authenticator()
					{
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password);
						}
					});

		session.setDebug(enableSMTPDebugging);
	}
	
	@Override
	public boolean doAction(AlertRule ar, AlertRule.Actions.Action action, AbstractTupleEvent event ) throws LiveViewException {
		Tuple tuple = event.getTuple();
		logger.debug(Msg.format("SendEmailImpl: AlertID: {0}, tuple={1}", ar.getGuid(), tuple.toString(true)));
		
		// Sender and Reply-To are fixed per instance and get no field substitution, unlike the
		// recipients, subject and body.
		String from = LIVEVIEW_EMAIL_FROM;
		String replyTo = LIVEVIEW_EMAIL_REPLYTO;
		String to = listToString(ar, tuple ,action.getSendEmail().getTo());
		String cc = listToString(ar, tuple, action.getSendEmail().getCc());
		String bcc = listToString(ar, tuple, action.getSendEmail().getBcc());
		
		String subject = AlertUtil.parseFields(ar, tuple, action.getSendEmail().getSubject());
		String body = AlertUtil.parseFields(ar, tuple, action.getSendEmail().getBody());
		
		MimeMessage msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from));
			// Each comma-separated list is parsed non-strictly, so an address list the action left
			// empty becomes an empty string here.
			msg.setReplyTo(InternetAddress.parse(replyTo, false));
			msg.setSentDate(new Date());
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			msg.setSubject(subject);
			
			//Setting format of Email
			if(sendContentType == null)
				msg.setText(body);
			else
				msg.setContent(body, sendContentType);
			
			Transport.send(msg);
		}
	    catch (MessagingException e) {
	      logger.info("SendEmailImpl", e.getMessage());
	      throw LiveViewExceptionType.error(e);
	    }
		return true;
	}
	
	/**
	 * Substitutes fields into each entry and joins the entries with commas, e.g. two entries a and
	 * b give a,b and an empty list gives an empty string.
	 */
	private String listToString(AlertRule ar, Tuple tuple, List<String> list) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		for(String s : list) {
			if(first)
				first=false;
			else
				sb.append(",");
			s = AlertUtil.parseFields(ar, tuple, s);
			sb.append(s);
		}

		return sb.toString();
	}

	@Override
	public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
		AlertRule.Actions.Action.SendEmail se = action.getSendEmail();
		// At least one of the three recipient lists must be non-empty; the check runs on the raw
		// lists before any substitution.
		if ((Util.isEmpty(se.getTo()))
				&& (Util.isEmpty(se.getCc()))
				&& (Util.isEmpty(se.getBcc())) )
			throw LiveViewExceptionType.ALERT_VALIDATION_ERROR
					.error(Msg.format("One of To:, Cc:, or Bcc: must be set in an SendEmail Action."));
	}
	
	@Override
	public void cleanUp() {}
}
