package stubs.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stands in for a mail provider's IMAP, POP3 and SMTP servers (GreenMail), on loopback, for trying
 * the mail jobs by hand. Mail sent through its SMTP server to one of its users lands in that
 * user's inbox, readable over IMAP and POP3.
 *
 * As a provider's IMAP server, it has the folders Sent, Drafts and Trash besides INBOX. With two more
 * ports, IMAP and SMTP listen there too (143 and 587, where the account wizard looks for them).
 *
 * Run: java -cp ... stubs.mail.MailServersStandIn [imapPort popPort smtpPort [user password [imapPort2 smtpPort2]]]
 * (defaults 3143 3110 3025, user alice@example.com / secret, with one welcome mail).
 */
public class MailServersStandIn {
	public static void main(String[] args) throws Exception {
		int imap = args.length > 2 ? Integer.parseInt(args[0]) : 3143;
		int pop = args.length > 2 ? Integer.parseInt(args[1]) : 3110;
		int smtp = args.length > 2 ? Integer.parseInt(args[2]) : 3025;
		String user = args.length > 4 ? args[3] : "alice@example.com";
		String password = args.length > 4 ? args[4] : "secret";
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(pop, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		com.icegreen.greenmail.user.GreenMailUser u = mail.setUser(user, user.substring(0, user.indexOf('@')), password);
		for (String folder : new String[] { "Sent", "Drafts", "Trash" })
			mail.getManagers().getImapHostManager().createMailbox(u, folder);
		if (args.length > 6) {
			new com.icegreen.greenmail.imap.ImapServer(new ServerSetup(Integer.parseInt(args[5]), "127.0.0.1", ServerSetup.PROTOCOL_IMAP), mail.getManagers()).startService();
			new com.icegreen.greenmail.smtp.SmtpServer(new ServerSetup(Integer.parseInt(args[6]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP), mail.getManagers()).startService();
		}
		GreenMailUtil.sendTextEmail(user, "welcome@example.com", "Welcome", "Your mailbox is ready.",
				mail.getSmtp().getServerSetup());
		System.out.println("IMAP 127.0.0.1:" + imap + ", POP3 127.0.0.1:" + pop + ", SMTP 127.0.0.1:" + smtp
				+ ", user " + user + " (login " + user.substring(0, user.indexOf('@')) + ")");
		Thread.currentThread().join();
	}
}
