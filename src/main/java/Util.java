/*
 * Builds the JavaMail session straight from DBMonitor.settings, so those settings must be loaded
 * first; setFrom() with no argument takes the sender from the session's mail.from property.
 */
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class Util
{

	/**
	 * Mails the text through the SMTP server of the settings (mail.smtp.host, mail.smtp.port),
	 * from mail.from to mail.to. A failure to send is thrown.
	 * @param text the error message
	 */
	public static void sendErrorEmail(String text) throws Exception
	{
		MimeMessage message = new MimeMessage(Session.getInstance(DBMonitor.settings));
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, DBMonitor.settings.getProperty("mail.to"));
		message.setSubject("Interface table error");
		message.setText(text);
		Transport.send(message);
	}
}
