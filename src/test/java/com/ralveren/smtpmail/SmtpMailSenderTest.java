/*
 * Integration tests that run SmtpMailSender.main end to end and check what a local GreenMail
 * server receives on SMTP port 25 and POP3 port 110. Each test calls send, which writes a UTF-8
 * settings XML into a temporary folder, captures standard output while main runs, and restores it
 * afterwards. MAIL holds the fields for a complete message, and tests append extra elements such
 * as files, auth or a stray tag. The JUnit rules give each test its own GreenMail server and
 * temporary folder, so received-message counts start at zero.
 */
package com.ralveren.smtpmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs main on settings files it writes, against GreenMail on the ports the program uses. */
public class SmtpMailSenderTest {
    /**
     * The port numbers are fixed rather than chosen per run, because the settings written by send
     * name no port.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] {
            new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static final String MAIL = "<mail.host>localhost</mail.host><to>a@localhost</to>"
            + "<from>f@localhost</from><subject>件名</subject><body>本文です</body>";

    /** Writes the SMTP host plus the given settings, runs main and returns what it printed. */
    private String send(String settings) throws Exception {
        File xml = folder.newFile();
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings><s>"
                + "<mail.smtp.host>localhost</mail.smtp.host>"
                + settings + "</s></settings>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush and UTF-8 let out.toString("UTF-8") decode the Japanese text and the masked
        // password line exactly.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SmtpMailSender.main(new String[] { xml.getPath() });
        } finally {
            // Restoring in finally puts the real stdout back even when main throws, as the
            // IOException tests expect.
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void sendsToEveryRecipientWithJapaneseTextAndNames() throws Exception {
        // no mail.host: only mail.smtp.host, to, from, subject and body are required
        send("<to>a@localhost;b@localhost[名前]</to><cc>c@localhost</cc>"
                + "<bcc>d@localhost</bcc><from>f@localhost[差出人]</from>"
                + "<subject>件名</subject><body>本文です</body>");
        // Each of a to d, including the bcc address, must hold exactly one message, so every
        // semicolon-separated and cc/bcc address was delivered.
        for (String rcpt : new String[] { "a", "b", "c", "d" }) {
            GreenMailUser user = greenMail.getUserManager().getUserByEmail(rcpt + "@localhost");
            assertEquals(rcpt, 1, greenMail.getUserManager().getImapHostManager()
                    .getInbox(user).getMessageCount());
        }
        MimeMessage msg = greenMail.getReceivedMessages()[0];
        assertEquals("件名", msg.getSubject());
        assertEquals("本文です", ((String) msg.getContent()).trim());
        // Index 1 is b@localhost, whose bracketed suffix [名前] must become the personal name rather
        // than part of the address.
        InternetAddress to = (InternetAddress) msg.getRecipients(MimeMessage.RecipientType.TO)[1];
        assertEquals("名前", to.getPersonal());
        assertEquals("差出人", ((InternetAddress) msg.getFrom()[0]).getPersonal());
    }

    @Test
    public void attachesExistingFilesAndSkipsMissingOnes() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "attached".getBytes(StandardCharsets.US_ASCII));
        // The second path names a file that does not exist, and the two expected parts (body plus
        // one attachment) show it is dropped instead of failing the send.
        send(MAIL + "<files>" + file.getPath() + ";" + file.getPath() + ".missing</files>");
        MimeMessage msg = greenMail.getReceivedMessages()[0];
        assertTrue(msg.isMimeType("multipart/mixed"));
        Multipart parts = (Multipart) msg.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("本文です", ((String) parts.getBodyPart(0).getContent()).trim());
        BodyPart attachment = parts.getBodyPart(1);
        assertEquals("note.txt", attachment.getFileName());
        assertEquals("attached", new String(attachment.getInputStream().readAllBytes(),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void popBeforeSmtpSendsOnlyAfterLoginAndMasksPassword() throws Exception {
        greenMail.setUser("user@localhost", "user", "secret");
        String pop = MAIL + "<auth>PopBeforeSMTP</auth><user_name>user</user_name>";
        // With the wrong password the POP3 login fails, main throws before sending, and no message
        // arrives.
        assertThrows(IOException.class, () -> send(pop + "<password>wrong</password>"));
        assertEquals(0, greenMail.getReceivedMessages().length);
        String printed = send(pop + "<password>secret</password>");
        assertEquals(1, greenMail.getReceivedMessages().length);
        // The echoed settings show the password as eight asterisks and never its literal value.
        assertTrue(printed.contains("password:********"));
        assertFalse(printed.contains("secret"));
    }

    @Test
    public void malformedSettingsSendNothing() throws Exception {
        // An extra unclosed s tag makes the XML malformed, so main must throw IOException and send
        // nothing.
        assertThrows(IOException.class, () -> send(MAIL + "<s>"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
