package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.exception.CantReceiveEmailException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.exception.LoadIESException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.MessageBean;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.MailboxDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.SystemMailSettings;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService{

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);
    private final LoggerAPIService loggerApiService;


    private final EmailService emailService;
    private final ParamsService paramsService;
    @Autowired
    private ProfileService profileService;


    private Result receiveAndUnpackReceiptsFromMail() {
        log.info("Начало приема квитанций из почты");

        boolean isDaemon = false;
        // The daemon check looks only at the current thread's type, so the same call takes a
        // different route when run from a DeltaDaemon thread.
        if (Thread.currentThread() instanceof DeltaDaemon) {
            isDaemon = true;
        }

        Result r;
        if (isDaemon) {
            // Daemon runs skip the profile mailboxes and read only the system mailbox.
            r = processReceiptsFromSystemMailbox(isDaemon);
        } else {
            r = receiveReceiptsFromAllEmailsOfCurrentProfileNew(isDaemon);
            log.info("Результат приема писем из почтового ящика текущего профиля: " + r.toString());

            // Code 2 comes from receiveReceiptsFromAllEmailsOfCurrentProfileNew when the profile
            // has no mailboxes, so the system mailbox is read only as a fallback, not after a
            // failure.
            if (r.getResultCode() == 2) {
                r = processReceiptsFromSystemMailbox(isDaemon);
            }
        }

        // Runs whatever the outcome, before the result is checked.
        sendToSocket();

        // Only code 1 reaches the caller as is; codes 0 and 2 both become the success result
        // below.
        if (r.getResultCode() == 1) {
            return r;
        }

        return new Result(0, "Квитанции из электронной почты успешно обработаны.");
    }

    private Result processReceiptsFromSystemMailbox(boolean isDaemon) {
        Result r;
        r = emailService.receiveReceiptsFromSystemMailbox(isDaemon);
        log.info("Результат приема писем из системного почтового ящика: " + r.getMessage());

        // The data may be null when nothing was received, in which case nothing is unpacked or
        // deleted.
        List<MessageBean> messages = (List<MessageBean>) r.getData();
        if (messages != null) {
            SystemMailSettings mailSettingsDto = profileService.getSystemMailSettings();

            List<Integer> messagesForDelete = new ArrayList<>();

            for (MessageBean message : messages) {
                List<String> attachments = message.getAttachments();
                for (String attachment : attachments) {
                    Result unpackResult = unpackReceiptNewFromMail(attachment, message.getSubject(), isDaemon);

                    // A message is queued for deletion if any attachment unpacks with code 0, even
                    // when its other attachments fail. Several such attachments add the same id
                    // more than once.
                    if (unpackResult.getResultCode() == 0 && mailSettingsDto.isDeleteKvitEmails()) {
                        messagesForDelete.add(Integer.valueOf(message.getMsgId()));
                    }
                }
            }

            // Called even when the list is empty.
            emailService.deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), mailSettingsDto);
        }
        return r;
    }

    public Result receiveReceiptsFromAllEmailsOfCurrentProfileNew(boolean isDaemon) {
        Result resultGetEmailParams = paramsService.getAllEmailParams();
        // Only code 1 stops here; any other code goes on to read the mailbox list from the data.
        if (resultGetEmailParams.getResultCode() == 1) {
            return resultGetEmailParams;
        }
        List<MailboxDto> mailboxes = (List<MailboxDto>) resultGetEmailParams.getData();
        if (mailboxes != null && !mailboxes.isEmpty()) {
            StringBuilder stb = new StringBuilder();

            for (MailboxDto mailbox : mailboxes) {
                try {
                    List<MessageBean> messages = emailService.receiveReceiptsFromEmail(mailbox);
                    if (messages != null) {
                        // Only the deletion flag comes from the system settings; deletion itself
                        // goes through the mailbox being read.
                        SystemMailSettings mailSettingsDto = profileService.getSystemMailSettings();

                        List<Integer> messagesForDelete = new ArrayList<>();

                        for (MessageBean message : messages) {
                            List<String> attachments = message.getAttachments();
                            for (String attachment : attachments) {
                                Result unpackResult = unpackReceiptNewFromMail(attachment, message.getSubject(), isDaemon);
                                if (unpackResult.getResultCode() == 0 && mailSettingsDto.isDeleteKvitEmails()) {
                                    messagesForDelete.add(Integer.valueOf(message.getMsgId()));
                                }
                            }
                        }

                        emailService.deleteMessages(messagesForDelete.stream().mapToInt(i -> i).toArray(), mailbox);
                    }
                } catch (CantReceiveEmailException e) {
                    log.error(e.getMessage(), e);
                    stb.append(e.getMessage()).append(" ");
                }
            }

            if (stb.length() > 0) {
                return new Result(1, stb.toString());
            } else {
                return new Result(0, "");
            }
        } else {
            // Code 2 means no mailboxes are configured; the caller relies on this value.
            return new Result(2);
        }
    }

    private List<String> getNewXmlFiles(String folderPath) throws IOException {
        List<String> xmlFiles;

        // Walks subfolders too and keeps only names ending in ".xml", case-sensitive.
        try (Stream<Path> filesStream = Files.walk(Paths.get(folderPath))) {
            xmlFiles = filesStream
                    .filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(e -> e.endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        return xmlFiles;
    }

    @Override
    public Result uploadReceipts(final MultipartFile[] multipartFiles) {
        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
        } catch (SaveMultipartFilesToTmpDirException e) {
            return new Result(1, e.getMessage());
        }
        List<String> filePathsStr = new ArrayList<>();
        paths.forEach(f -> filePathsStr.add(f.toString()));
        // Receive method 1 marks files not received by mail; the mail path passes 2.
        Result result = unpackReceipts(filePathsStr, 1, false, null, false);
        try {
            for (Path path : paths) {
                // Removes the parent directory of each saved file. An IOException stops cleanup of
                // the remaining paths, but the unpack result is still returned.
                FileUtils.cleanDirectory(path.toFile().getParentFile());
                FileUtils.deleteDirectory(path.toFile().getParentFile());
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
        return result;
    }

    @Override
    public Result scanFilesForNewPackages(List<String> paths) {
        return unpackReceipts(paths, 1, false, null, false);
    }

    private Result unpackReceipts(List<String> newXmlFiles, int receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) {
        // A null or empty list is reported as an error, not as nothing to do.
        if (newXmlFiles == null || newXmlFiles.isEmpty()) return new Result(1, "Нет файлов.");

        log.info("Новые xml файлы");
        newXmlFiles.forEach(log::info);
        /*
        поделим файлы по значению корневого тега в xml
        тк по значению тега принимаем разными методами
         */
        List<String> newTkvitFiles = new ArrayList<>();
        List<String> newIncomeTkFiles = new ArrayList<>();
        List<Path> newIncomeIES1Files = new ArrayList<>();
        List<Path> newIncomeIES2Files = new ArrayList<>();


        for (String file : newXmlFiles) {
            String xmlRootNode = getXmlRootNode(file);

            // "ТКвит" must match exactly, while the other roots ignore case. Files with any other
            // root are skipped without a log entry.
            if (xmlRootNode.equals("ТКвит")) {
                newTkvitFiles.add(file);

            } else if (xmlRootNode.equalsIgnoreCase("ТК")) {
                newIncomeTkFiles.add(file);
            }
            /*
            Ручная загрузка ИЭС1 файлов
             */
            else  if (xmlRootNode.equalsIgnoreCase("ИЭС1")) {
                newIncomeIES1Files.add(Path.of(file));
            }
            /*
            Ручная загрузка ИЭС2 файлов
             */
            else if (xmlRootNode.equalsIgnoreCase("ИЭС2")) {
                newIncomeIES2Files.add(Path.of(file));
            }

        }
        // This action is opened in every case and closed in both branches below. The Tkvit early
        // returns happen only after it is closed.
        long operId1 = loggerApiService.beginAction(ShellAction.SHL_RECEIV_IES1IES2_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());

        /*
        Ручная загрузка ИЭС1 файлов
        */
        if (!newIncomeIES1Files.isEmpty()) {
            long operIES1 = loggerApiService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            // A failed IES1 load is only logged in its action and does not change the final
            // result.
            try {
                manualLoadIES1files(newIncomeIES1Files);
                loggerApiService.endAction(operIES1, "Выполнена загрузка ИЭС1.", ActionStates.EXECUTED.Id());
            } catch (LoadIESException | FileStorageException e) {
                loggerApiService.endAction(operIES1, "Ошибка загрузки ИЭС1: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            }
        }


        /*
        Ручная загрузка ИЭС2 файлов
         */
        if (!newIncomeIES2Files.isEmpty()) {
            long operIES2 = loggerApiService.beginAction(ShellAction.SHL_UPLOAD_IES1IES2.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                manualLoadIES2files(newIncomeIES2Files);
                loggerApiService.endAction(operIES2, "Выполнена загрузка ИЭС2.", ActionStates.EXECUTED.Id());
            } catch (FileStorageException | LoadIESException e) {
                loggerApiService.endAction(operIES2, "Ошибка загрузки ИЭС2: " + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            }
        }

        // The TK unpack result is logged as EXECUTED whatever its code.
        if (!newIncomeTkFiles.isEmpty()) {
            Result result = unpackIncomeTransportPackages(newIncomeTkFiles, receiveMethod, autoScannedFiles, msgSubject, isDaemon);
            loggerApiService.endAction(operId1, "Распаковка входящих ТК:" + result.getMessage(),
                    ActionStates.EXECUTED.Id());

        } else {
            loggerApiService.endAction(operId1, "Распаковка входящих ТК:Новые транспортные пакеты не найдены.",
                    ActionStates.WARNING.Id());
        }

        if (!newTkvitFiles.isEmpty()) {
            Result result;
            long operId = loggerApiService.beginAction(ShellAction.SHL_RECEIV_TKVIT_SEP.id(), ShellAction.getExtName(), ShellAction.getVersion());
            try {
                result = unpackTkvit(newTkvitFiles, receiveMethod, autoScannedFiles, msgSubject, isDaemon);
            } catch (IOException | XMLStreamException e) {
                log.error(e.toString());
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распаковка Тквит:" + e.getLocalizedMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Получены файлы Тквит, распаковка с ошибкой", ActionStates.WARNING.Id());
                // Clean-up depends on receive method and auto-scan flag and runs on both Tkvit
                // error paths.
                cleanMailDirectory(receiveMethod, autoScannedFiles);
                return new Result(1, "Получены файлы Тквит, распаковка с ошибкой");
            }
            if (result.getResultCode() != 0) {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распаковка Тквит:" + result.getMessage(), EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Получены файлы Тквит, распаковка с ошибкой", ActionStates.WARNING.Id());
                cleanMailDirectory(receiveMethod, autoScannedFiles);
                return result;
            }

            loggerApiService.endAction(operId, "Получены файлы Тквит", ActionStates.EXECUTED.Id());
        }

        // Returned even when IES loads failed or TK unpacking reported an error; only Tkvit errors
        // change the result.
        return new Result(0, "Файлы квитанций успешно обработаны.");
    }

    private Result unpackReceiptNewFromMail(String newXmlFile, String msgSubject, boolean isDaemon) {
        Result result;
        String xmlRootNode = getXmlRootNode(newXmlFile);

        // Mail attachments are limited to ТКвит and ТК. IES roots get code 1 here, so their
        // messages are never queued for deletion.
        if (xmlRootNode.equals("ТКвит")) {
            result = unpackTkvitNew(newXmlFile, 2, msgSubject, isDaemon);
        } else if (xmlRootNode.equalsIgnoreCase("ТК")) {
            result = unpackIncomeTkNew(newXmlFile, 2, msgSubject, isDaemon);
        } else {
            result = new Result(1, "Неизвестный формат квитанции");
        }
        return result;
    }

    /*
    Ручная загрузка ИЭС1
     */
    private Result manualLoadIES1files(List<Path> newIncomeIES1Files) throws LoadIESException, FileStorageException {
        // The first file that throws stops the rest of the list.
        for (Path newIncomeIES1File : newIncomeIES1Files) {
            manualLoadIES1file(newIncomeIES1File);
        }
        return new Result(0, "Файлы квитанций успешно обработаны.");
    }

}
