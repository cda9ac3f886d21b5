/*
 * Static mail helpers. They turn address strings into jakarta InternetAddress objects in two
 * stages, Commons EmailValidator first and the InternetAddress constructor second. They also
 * format address arrays as text, test whether an array contains an address, copy a MailboxDto into
 * SystemMailSettings, and check ports and required fields.
 */
package ru.ixravik.uc.uccontainer.utils;

import jakarta.mail.Address;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.MailboxCredentialsException;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.api.ReceivingDto;
import ru.ixravik.uc.uccontainer.model.dto.api.SendingDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;

public class EmailUtils {

    private static final Logger log = LoggerFactory.getLogger(EmailUtils.class);
    private static final String WRONG_ADDRESS_FORMAT = "Неверный формат адреса электронной почты ";

    private EmailUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * This is a loose check: one or more characters, "@", then only non-whitespace to the end. "a
     * b@c" passes, and "a@b c" fails.
     */
    public static boolean simpleEmailValidate(String emailAddress) {

        Pattern pattern = Pattern.compile("^(.+)@(\\S+)$");
        return pattern.matcher(emailAddress).matches();
    }

    /**
     * @return InternetAddress if address is valid; throws AddressException if not
     */
    public static InternetAddress validateAndCreateIa(String address) throws AddressException {
        // Surrounding spaces are trimmed before validation, so the InternetAddress holds the
        // trimmed form.
        address = address.trim();
        
        if(!EmailValidator.getInstance().isValid(address)) {
            throw new AddressException(WRONG_ADDRESS_FORMAT + address, address);
        }

        InternetAddress internetAddress = null;
        try {
            internetAddress = new InternetAddress(address);
        } catch (AddressException e) {
            log.error(WRONG_ADDRESS_FORMAT + address, e);
            // The rethrown exception carries the same message, but the original is only logged,
            // not chained as the cause.
            throw new AddressException(WRONG_ADDRESS_FORMAT + address, address);
        }
        return internetAddress;
    }

    /**
     * Invalid addresses are added to wrongAddresses
     *
     * @return valid addresses, or an empty array if none are valid
     */
    public static InternetAddress[] validateAndCreateIa(List<String> allAdresses, @NotNull List<String> wrongAddresses) {
        List<String> correctAddresses = new ArrayList<>();
        for (String addr : allAdresses) {
            addr = addr.trim();
            if (EmailValidator.getInstance().isValid(addr)) {
                correctAddresses.add(addr);
            } else {
                wrongAddresses.add(addr);
            }
        }

        List<InternetAddress> internetAddresses = new ArrayList<>();
        for (String correctAddress : correctAddresses) {
            try {
                internetAddresses.add(new InternetAddress(correctAddress));
            } catch (AddressException e) {
                log.error(WRONG_ADDRESS_FORMAT + correctAddress, e);
                wrongAddresses.add(correctAddress);
            }
        }

        return internetAddresses.toArray(new InternetAddress[0]);
    }

    /**
     * Just print valid email addresses
     */
    public static String printAddresses(InternetAddress[] internetAddresses) {
        StringBuilder sb = new StringBuilder();
        for (InternetAddress internetAddress : internetAddresses)
            sb.append("\"").append(internetAddress.getAddress()).append("\", ");
        return sb.toString();
    }

    /**
     * Prints addresses alike addr1@mail.example, addr2@mail.example
     */
    public static String parseAddresses(Address[] address) {
        StringBuilder stb = new StringBuilder(100);
        if (address != null)
            for (Address value : address) stb.append(value.toString()).append(", ");
        // Any non-empty buffer ends with ", ", so two characters are cut. A null or empty array
        // gives "".
        if (stb.length() > 1)
            return stb.substring(0, stb.length() - 2);
        else return stb.toString();
    }

    /**
     * @return true if searching address present in allAddresses
     */
    public static boolean addressContains(Address[] allAddresses, String searchingAddressStr) throws AddressException {
        boolean addressContains = false;
        // The searched string is validated first, so a malformed one throws AddressException
        // before any comparison. Matching uses Address.equals.
        InternetAddress searchingIA = validateAndCreateIa(searchingAddressStr);
        for (Address address : allAddresses)
            if (address.equals(searchingIA)) {
                addressContains = true;
                break;
            }
        return addressContains;
    }


    /**
     * If sending or receiving is null, the SMTP or incoming-server fields stay unset. Recipients
     * are joined with ";" after each one, so ["a","b"] gives "a;b;" and null gives "".
     */
    public static SystemMailSettings convertMailboxDtoToSystemMailSettings(MailboxDto mailboxDto) {
        SystemMailSettings mail = new SystemMailSettings();

        mail.setLogin(mailboxDto.getLogin());
        mail.setPassword(mailboxDto.getPassword());

        SendingDto sendingDto = mailboxDto.getSending();
        if (sendingDto != null) {
            mail.setSmtpHost(sendingDto.getValue());
            mail.setSmtpPort(sendingDto.getPort());
        }
        mail.setSenderAddress(mailboxDto.getSenderAddress());

        List<String> recs = mailboxDto.getRecipients();
        StringBuilder recipients = new StringBuilder();
        if (recs != null) {
            for (String rec : recs) {
                recipients.append(rec).append(";");
            }
        }
        mail.setRecipients(recipients.toString());

        mail.setSsl(mailboxDto.isSsl());

        ReceivingDto receivingDto = mailboxDto.getReceiving();
        if (receivingDto != null) {
            mail.setProtocol(receivingDto.getProtocol());
            mail.setHost(receivingDto.getValue());
            mail.setPort(receivingDto.getPort());
        }

        return mail;
    }

    public static boolean emailPortValidator(String port) {
        try {
            // Parsing as a short accepts only 0 to 32767. A value such as 40000 overflows the
            // short range and returns false, as do negatives and non-numbers.
            short number = Short.parseShort(port);
            if (number >= 0) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void stringValidator(String value, String name) throws MailboxCredentialsException {
        // hasLength rejects only null and "", so a value of blank spaces passes.
        if (!org.springframework.util.StringUtils.hasLength(value))
            throw new MailboxCredentialsException(name);
    }
}
