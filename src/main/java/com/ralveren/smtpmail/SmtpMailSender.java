/*
 * Reads mail settings from an XML file named by the first argument, builds a MIME message from
 * them, prints it to standard output and sends it over SMTP. getNodeMap flattens the XML into a
 * name-to-text map, and main pulls keys such as mail.smtp.host, auth, to, cc, bcc, from, subject,
 * body and files from it. Address strings go through getMailAddresses, which splits them on
 * semicolons and hands each piece to getMailAddress. Messaging and XML parse failures leave main
 * as an IOException.
 */
package com.ralveren.smtpmail;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SmtpMailSender {
    /**
     * 引数で指定した設定XMLファイルの内容でメールを送信します
     * 
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {

        try {

            // The first argument is required. The to and from keys must be present, because a
            // missing key yields null and the address split then throws NullPointerException.
            HashMap<String, String> map = getNodeMap(args[0]);

            // セッション作成
            Properties objPrp = new Properties();
            objPrp.put("mail.smtp.host", map.get("mail.smtp.host"));
            if (map.containsKey("mail.host")) {
                objPrp.put("mail.host", map.get("mail.host"));
            }
            // getDefaultInstance returns the JVM-wide default session, so only the properties from
            // the first call in a process take effect.
            Session session = Session.getDefaultInstance(objPrp, null);

            // For PopBeforeSMTP, the code logs in to POP3 on the same host as SMTP and closes the
            // store at once, so the login happens before Transport.send runs.
            if ("PopBeforeSMTP".equals(map.get("auth"))) {
                Store store = session.getStore("pop3");
                store.connect(map.get("mail.smtp.host"), map.get("user_name"),
                        map.get("password"));
                store.close();
            }

            // メールオブジェクト作成
            MimeMessage objMsg = new MimeMessage(session);

            // 送信先、送信元、件名、本文の設定
            objMsg.setRecipients(Message.RecipientType.TO,
                    getMailAddresses(map.get("to"))); // to:

            if (map.containsKey("cc")) {
                objMsg.setRecipients(Message.RecipientType.CC,
                        getMailAddresses(map.get("cc"))); // cc:
            }
            if (map.containsKey("bcc")) {
                objMsg.setRecipients(Message.RecipientType.BCC,
                        getMailAddresses(map.get("bcc"))); // bcc:
            }
            objMsg.setFrom(getMailAddress(map.get("from")));
            objMsg.setSubject(map.get("subject"), "ISO-2022-JP");

            // With files set, the message becomes multipart/mixed with the text part first and the
            // attachments after it. Without files, it is a single text body.
            if (map.containsKey("files")) {
                Multipart mixedPart = new MimeMultipart("mixed");

                MimeBodyPart textBodyPart = new MimeBodyPart();
                textBodyPart.setText(map.get("body"), "ISO-2022-JP"); // body:
                // This overrides the transfer encoding that setText would choose, so the
                // ISO-2022-JP text part is sent as base64.
                textBodyPart.setHeader("Content-Transfer-Encoding", "base64");

                mixedPart.addBodyPart(textBodyPart);

                // Paths are separated by semicolons. A path that is not an existing regular file
                // is skipped without error, so the mail can go out with the body alone.
                String[] files = map.get("files").split(";"); // files:

                for (String strFile : files) {
                    File file = new File(strFile);

                    if (file.isFile() && file.exists()) {

                        MimeBodyPart fileBodyPart = new MimeBodyPart();

                        DataSource dataSource = new FileDataSource(
                                file.getCanonicalPath());
                        DataHandler dataHandler = new DataHandler(dataSource);
                        fileBodyPart.setDataHandler(dataHandler);
                        // encodeWord turns a non-ASCII file name into a MIME encoded word, so it
                        // can sit in the header.
                        fileBodyPart.setFileName(MimeUtility.encodeWord(file
                                .getName()));
                        fileBodyPart.setDisposition("attachment ");
                        mixedPart.addBodyPart(fileBodyPart);
                    }
                }
                objMsg.setContent(mixedPart);
            } else {
                objMsg.setText(map.get("body"), "ISO-2022-JP"); // body:
            }
            objMsg.setSentDate(new Date());

            // 送信
            System.out.println("----------- send -------------------");
            // メール内容をコンソールに表示
            objMsg.writeTo(System.out);
            // Send uses the message's session, so it connects to the mail.smtp.host set above.
            Transport.send(objMsg);
        } catch (MessagingException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    private static HashMap<String, String> getNodeMap(String fileName)
            throws SAXException, IOException {

        DOMParser parser = new DOMParser();
        // 外部エンティティ・外部DTDを読み込まない
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        parser.parse(fileName);
        Document document = parser.getDocument();
        Element element = document.getDocumentElement();

        // ルート要素の子要素の、さらに子要素の名前と内容を取得する
        HashMap<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < element.getChildNodes().getLength(); i++) {

            Node nd = element.getChildNodes().item(i);

            // Only text nodes, such as the whitespace between elements, are skipped at either
            // level.
            if (nd.getNodeType() != Node.TEXT_NODE) {
                for (int j = 0; j < nd.getChildNodes().getLength(); j++) {
                    Node nd2 = nd.getChildNodes().item(j);
                    if (nd2.getNodeType() != Node.TEXT_NODE) {
                        // パスワードはコンソールに表示しない
                        System.out.println(nd2.getNodeName() + ":"
                                + ("password".equals(nd2.getNodeName()) ? "********"
                                        : nd2.getTextContent()));
                        map.put(nd2.getNodeName(), nd2.getTextContent());
                    }
                }
            }
        }

        return map;
    }

    private static InternetAddress[] getMailAddresses(String strAddresses)
            throws AddressException, UnsupportedEncodingException {

        String[] aryAddress = strAddresses.split(";");
        InternetAddress[] ret = new InternetAddress[aryAddress.length];
        for (int i = 0; i < aryAddress.length; i++) {
            ret[i] = getMailAddress(aryAddress[i]);
        }
        return ret;
    }

    private static InternetAddress getMailAddress(String strAddress)
            throws AddressException, UnsupportedEncodingException {

        int idx = strAddress.indexOf("[");
        if (idx == -1) {
            return new InternetAddress(strAddress);
        }
        return new InternetAddress(strAddress.substring(0, idx),
                strAddress.substring(idx + 1, strAddress.length() - 1),
                "iso-2022-jp");
    }
}
