// Stand-in for the framework's WOMailDelivery (com.webobjects.appserver): sends a page by mail. The
// page is drawn to HTML and handed on to Jakarta Mail (Angus Mail), which sends it over SMTP to the
// host and port of the settings WOSMTPHost (default localhost) and WOSMTPPort (default 25).
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSProperties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

public class WOMailDelivery {
    private static final WOMailDelivery _sharedInstance = new WOMailDelivery();

    public static WOMailDelivery sharedInstance() {
        return _sharedInstance;
    }

    // the component drawn as the HTML body, sent at once if sendNow; mail that can't be sent throws
    public String composeComponentEmail(String from, NSArray to, NSArray cc, String subject, WOComponent component, boolean sendNow) {
        // drawn in a context of its own, as its own page
        WOContext context = new WOContext(component.context().request());
        context._session = component.session();
        context._page = component;
        WOResponse response = new WOResponse();
        component.appendToResponse(response, context);
        String html = new String(response._content(), StandardCharsets.UTF_8);
        Properties settings = new Properties();
        settings.put("mail.smtp.host", NSProperties.getProperty("WOSMTPHost", "localhost"));
        settings.put("mail.smtp.port", NSProperties.getProperty("WOSMTPPort", "25"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(settings));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", (List)to)));
            if (cc != null) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", (List)cc)));
            message.setSubject(subject, "UTF-8");
            message.setContent(html, "text/html; charset=UTF-8");
            if (sendNow) Transport.send(message);
        } catch (MessagingException e) {
            throw new RuntimeException("Mail not sent: " + e.getMessage(), e);
        }
        return html;
    }
}
