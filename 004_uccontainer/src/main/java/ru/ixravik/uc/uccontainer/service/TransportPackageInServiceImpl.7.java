package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.GetIesSignFromTkException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkData;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.SkziClientV2;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final SkziClientV2 skziClientV2;

    @Autowired
    private ProfileService profileService;

    @Autowired
    LoggerAPIService loggerAPIService;

    private static final String CA_EXTENSION = ".ca";


    void unpackIncomeTransportPackage(Path tkFilePath, int receiveMethod, boolean autoScannedFiles,
            String msgSubject, Path correctDir, Path brokenDir, Path fullCorrectDir, Path fullBrokenDir,
            boolean isDaemon) {
        // Начало протоколирования операции
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UNPACK_IES1IES2.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        // Определяем кодировку файла
        String encoding;
        try {
            // The encoding is detected first because XSD validation, GZIP decompression and IES
            // writing all depend on it.
            encoding = MyFileUtils.determineEncoding(tkFilePath);
            log.info("кодировка файла ТК: {}",encoding);
        } catch (DetermineEncodingException e) {
            log.info("Ошибка при определении кодировки xml файла.", e);
            return;
        }


         // Попытка распаковки данных ТК
        var loadedPkgIn = tpkgInRepo.findByFileName(tkFilePath.getFileName().toString());
        // A file name already recorded in tpkgIn is skipped, so the same ТК is never inserted
        // twice by name.
        if (loadedPkgIn!=null) {
            log.info("Файл '{}' ранее был загружен!", tkFilePath.getFileName().toString());
            return;
        }

            if (!TransportPackageUtils.validateTkXml(tkFilePath.toString(), Charset.forName(encoding))) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при валидации ТК по xsd.";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                    setTkValidationErrorStateAndSaveFile(tkFilePath.toString(), fullBrokenDir.toString(), brokenDir.toString());
                    return;
            }
            log.info("Валидация входящего ТК прошла успешно.");
            TkVsReceipt tk;
            try {
                JAXBContext context = JAXBContext.newInstance(TkVsReceipt.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // Разбор без подгрузки внешних сущностей и DTD
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Namespace awareness is needed so JAXB can match the namespaced elements of
                // TkVsReceipt.
                parserFactory.setNamespaceAware(true);
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
                        new InputSource(tkFilePath.toUri().toString()));
                tk = (TkVsReceipt) unmarshaller.unmarshal(source);
            }
            catch (JAXBException | ParserConfigurationException | SAXException e) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при чтении данных ТК";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                return;
            }
            if (!isSuitableTransportPackage(tk)) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Не подходящий ТК";
                log.error(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                return;
            }
            // The row is inserted before the signature check, so later failures update this same
            // row through tpkgInFound.
            TpkgIn tpkgIn = TpkgIn.builder()
                    .fileName(tkFilePath.getFileName().toString())
                    .receiveMethodId(receiveMethod)
                    .dateReceive(LocalDateTime.now())
                    .typeId(2)
                    .guid(tk.getGuid())
                    .taskId(2)
                    .msgSubject(msgSubject)
                    .build();
            Integer generatedId = tpkgInRepo.insert(tpkgIn);
            // The stored row is re-read by its generated id and used for all later updates.
            var tpkgInFound = tpkgInRepo.findById(generatedId);

            // Создаем временный каталог для ТК без КА и его КА
            var tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir);
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                return;
            }

            // путь к файлу ТК без КА. Подписанный файл.
            var tkFileWithoutCa = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString());
            // путь к файлу КА ТК.
            var tkCaFile = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString() + CA_EXTENSION);
            log.info("Удалении КА из ТК. Сохрание КА в отдельном файле.");

            // Сохраняем файл ТК в виде ТК(без КА) и КА(отдельный файл)
            try {
                TransportPackageUtils.detachSignFromTk(tkFilePath, tkFileWithoutCa, tkCaFile);
            }
            catch (DetachSignFromTkException ex) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + ex.getMessage();
                log.error(msg, ex);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
                return;
            }

            // The signature is checked on the ТК with its CA removed, against the detached CA
            // file.
            if (!checkSignature(tkFileWithoutCa.toString(), tkCaFile.toString(), isDaemon)) {
                String msg = "Квит. " + tkFilePath.getFileName().toString() + " подлинность подписи НЕ подтверждена.";
                log.info(msg);
                loggerAPIService.endAction(
                        operId,
                        msg,
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                setSkziErrorState(tpkgInFound, tkFilePath, fullBrokenDir);
                return;
            }
            log.info("Проверка подлинности подписи ТК прошла успешно.");

            // The IES is extracted into its own directory, so its file name cannot clash with the
            // ТК files in tmpDir.
            var tmpDir2 = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir2);
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                return;
            }
            // Достаем ИЭС и его КА из ТК
            log.info("Удалении КА из ИЭС. Сохрание КА в отдельном файле.");
            List<Path> iesFiles;
            try {
                iesFiles = getIesAndCaFromTk(tk, tmpDir2.toString(), encoding, isDaemon);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                loggerAPIService.endAction(
                        operId,
                        ex.getMessage(),
                        ActionStates.ACTION_ERROR.Id(),
                        true);
                tpkgInFound.setDirName(brokenDir.toString());
                saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
                return;
            }
            // The order matches getIesAndCaFromTk: IES at index 0, CA at index 1.
            var iesPath = iesFiles.get(0);
            var iesCaFile = iesFiles.get(1);

            // Определяем тип полученного ИЭС по атрибуту Содержит тега ЭМ
            String contains = tk.getTkDatas().get(0).getEmessage().getContains();
            // Any other Содержит value leaves the state unchanged and runs neither processIes
            // branch, yet the ТК is still archived as correct.
            if (contains.equalsIgnoreCase("ИЭС1")) {
                tpkgInFound.setStateId(4);
            } else if (contains.equalsIgnoreCase("ИЭС2")) {
                tpkgInFound.setStateId(5);
            }

            tpkgInFound.setDirName(correctDir.toString());
            tpkgInRepo.update(tpkgInFound);

            TpkgInFile tpkgInFile = TpkgInFile.builder().tpkgId(generatedId).fileName(iesPath.getFileName().toString()).build();
            Integer generatedTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
            var tpkgInFileFound = tpkgInFileRepo.findById(generatedTpkgInFileId);

            if (contains.equalsIgnoreCase("ИЭС1")) {
                // A true result stops here, before archiving, so the ТК is not copied to
                // fullCorrectDir and is not deleted.
                if (processIes1(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return;

            } else if (contains.equalsIgnoreCase("ИЭС2"))
                if (processIes2(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return;


            // Архивируем файл. все проверки пройдены
            try {
                // Copy failures are only logged. The action still ends as EXECUTED.
                Files.copy(
                        tkFilePath,
                        Path.of(fullCorrectDir.toString(), tkFilePath.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                log.error("Ошибка при копировании файла " + tkFilePath + " в директорию " + fullCorrectDir, ex);
            };
            try {
                Files.copy(
                        iesPath,
                        Path.of(fullCorrectDir.toString(), iesPath.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                log.error("Ошибка при копировании файла " + iesPath + " в директорию " + fullCorrectDir, ex);
            };
            loggerAPIService.endAction(
                    operId,
                    "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована",
                    ActionStates.EXECUTED.Id(),
                    true);
            // Удаляем исходный ТК, если установлена соответствующая настройка
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
            // The source ТК is deleted only on this success path. Every early return leaves it in
            // place.
            if (deleteProccessedKvitFiles) {
            try {
                // deleteIfExists does not throw if the file is already gone.
                Files.deleteIfExists(tkFilePath);
            } catch (IOException ex) {
                log.error("Ошибка при удалении файла " + tkFilePath, ex);
            }
            };
        }


    /**
     * Получить ИЭС и его КА из входящего ТК
     * @param tk данные входящего ТК
     * @param pathTo директория для извлечения данных
     * @param encoding кодировка файлов
     * @param isDaemon признак работы в режиме службы(демона), используется для расшифровки ИЭС при шифровании его СКЗИ.
     * @return пути к файлам ИЭС и его КА
     */
    public List<Path> getIesAndCaFromTk(TkVsReceipt tk, String pathTo, String encoding, boolean isDaemon) throws GetIesSignFromTkException {
        List<Path> listOfFiles = new ArrayList<>();
        try {
            // With no TkData entries the returned list is empty. Otherwise it always holds two
            // paths: the IES first and its CA second.
            if (tk.getTkDatas()!=null && tk.getTkDatas().size()>0) {
                TkData tkData = tk.getTkDatas().get(0);
                byte[] iesBase64 = tkData.getEmessage().getContent().getBytes();
                byte[] caBase64 = tkData.getAuthenticationCode().getContent().getBytes();
                String iesFileName = tkData.getEmessage().getFileName();
                Path iesPath = Path.of(pathTo,iesFileName);
                // The CA name is built from the name taken from the ТК. Decryption may later
                // replace iesPath, but the CA keeps this name.
                Path caPath = Path.of(pathTo,iesFileName + CA_EXTENSION);
                // Both target paths are checked before anything is written, so a rejected file
                // name leaves no file behind.
                if (!isInsideDir(pathTo, iesPath) || !isInsideDir(pathTo, caPath)) {
                    throw new GetIesSignFromTkException("Недопустимое имя файла ЭС: \"" + iesFileName + "\"");
                }
                String encryption = tkData.getEmessage().getEncryption();
                if (encryption.equalsIgnoreCase("GZIP")) {
                    // Only the GZIP branch turns the content into text. It decompresses in the ТК
                    // encoding and writes back in the same encoding. The other branches write the
                    // decoded bytes unchanged.
                    String iesDecoded = MyFileUtils.gzipDecompress(Base64.getDecoder().decode(iesBase64), Charset.forName(encoding)) ;
                    FileUtils.writeStringToFile(iesPath.toFile(), iesDecoded, encoding);
                } else if (encryption.equalsIgnoreCase("НЕТ")) {
                    FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                } else if (encryption.equalsIgnoreCase("Сигнатура")) {
                    if (isDaemon) {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        // The decrypted file may have a different path from the one written, so
                        // the returned path replaces iesPath.
                        iesPath = skziClientV2.decryptFileSystemNew(iesPath.toString());
                    } else {
                        FileUtils.writeByteArrayToFile(iesPath.toFile(), Base64.getDecoder().decode(iesBase64));
                        iesPath = skziClientV2.decryptFile(iesPath.toString());
                    }
                } else {
                    throw new GetIesSignFromTkException("Непредусмотренное значение атрибута ШифрованиеЭС=\"" + encryption + "\"");
                }

                // The CA file is written only after the IES branch succeeds. An unknown
                // ШифрованиеЭС value or a decryption failure leaves no CA file.
                FileUtils.writeByteArrayToFile(caPath.toFile(), Base64.getDecoder().decode(caBase64));

                listOfFiles.add(iesPath);
                listOfFiles.add(caPath);
            }
        } catch (IOException | DecryptFileException ex) {
            log.error("Ошибка при удалении КА ИЭС из входящего ТК.", ex);
            throw new GetIesSignFromTkException("Ошибка при удалении КА ИЭС из входящего ТК.", ex);
        }
        return listOfFiles;
    }

    /**
     * Both paths are made absolute and normalized before comparing, so a name like "../x" cannot
     * escape the directory. Path.startsWith compares whole name elements, so /tmp/abcd is not
     * inside /tmp/abc. A target equal to the base, as from an empty name or ".", is also rejected.
     * Example: base /tmp/u1 and name "../etc/f" give /tmp/etc/f, which is rejected.
     */
    private static boolean isInsideDir(String baseDir, Path file) {
        Path base = Path.of(baseDir).toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

}
