package ru.ixravik.uc.uccontainer.service.lk;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.AuthenticationException;
import ru.ixravik.uc.uccontainer.exception.FaspException;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;

/* Отправка zip файла  в ЛК средствами Aspera */
public class Fasp {

    private static final Logger log = LoggerFactory.getLogger(Fasp.class);
    private final String ascp;    // путь к исполнимому модулю aspera
    private final String host;    // хост сервера Aspera.
    private final String sshPort; // порт сервера Aspera для secure shell
    private final String faspPort;// порт сервера Aspera
    private final String user;    // имя пользователя для авторизации на сервере aspera 
    private final String password;// пароль пользователя.

    /**
     * полный путь к zip архиву
     * @throws ru.ixravik.uc.uccontainer.exception.FaspException ошибка на стороне сервиса
     * @throws ru.ixravik.uc.uccontainer.exception.AuthenticationException ошибка авторизации
     */
    public void sendFile(LkFile lkFile, String guidTpkg) throws FaspException, AuthenticationException {
        Path tempDir = null;
        Path tempDirManifest = null;
        try {
            File file = lkFile.file;

            // Two separate temp directories named from guidTpkg: one holds only the file to send,
            // the other receives the ascp manifest. The manifest search therefore sees only ascp
            // output.
            tempDir = MyFileUtils.createTempDir(guidTpkg);
            tempDirManifest = MyFileUtils.createTempDir(guidTpkg + "-manifest");

            //Переименуем файл перед отправкой по Fasp, чтобы имена файла и каталога совпадали
            Path tempFile = Path.of(tempDir.toString(), guidTpkg);
            FileUtils.copyFile(file, tempFile.toFile());

            // The manifest is read only after this call returns, and a transfer failure throws
            // before lkFile is touched.
            sendDir(tempDir.toAbsolutePath().toString(), tempDirManifest.toAbsolutePath().toString());

            //заданы имя файла в аспере и контрольная сумма
            final LkFile.RepositoryInfo repositoryInfoFromManifest = getRepositoryInfoFromManifest(tempDirManifest);
            // lkFile is changed in place. On any exception its repositoryInfo keeps its previous
            // value.
            lkFile.setRepositoryInfo(repositoryInfoFromManifest);//заполнение информации о репозитории
            log.info("lkFile: {}", lkFile);

        } catch (IOException ex) {
            // IOException from temp dirs, copying or manifest reading is wrapped here.
            // FaspException from manifest parsing passes through unchanged.
            throw new FaspException(ex);
        } finally {
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir.toFile());
            }
            if (tempDirManifest != null) {
                FileUtils.deleteQuietly(tempDirManifest.toFile());
            }
        }
    }

    /**
     * В процессе загрузки файла по Fasp создается tempDirManifest внутри которого
     * формируется txt файл в формате ключ-значение. Из него нужно получить контрольную
     * сумму и имя файла, установленные сервером истории.
     * Пример содержимого файла:
     * filechecksumtype: SHA-256
     * filechecksumtype: md5sum
     * df4913efb07d77739d2c86506d88e00e  79f2df0c-95f1-4112-88a4-2ec6f229e205
     * 21dba2aaf81d84cab6375e369ccaffde  79f2df0c-95f1-4112-88a4-2ec6f229e205
     * ##start manifest
     * ## name: 3549502530580-92547054-84f3-4df0-8462-f04e9451abbe.xml
     * filechecksumtype: sha-256
     * a38a622ecc70d4719b446d5ee3c3b038b1c6653731a720a8dacd3d29c44c4348  3549502530580-92547054-84f3-4df0-8462-f04e9451abbe.xml
     * ##end manifest
     * ##
     *
     */
    private LkFile.RepositoryInfo getRepositoryInfoFromManifest(Path tempDirManifest) throws IOException, FaspException {
        log.debug("begin getRepositoryInfoFromManifest, tempDirManifest:{}", tempDirManifest);
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tempDirManifest)) {
            Path fileTxt = null;
            for (Path path : directoryStream) {
                // Takes the first regular file whose lowercase name contains "manifest". Directory
                // order is not defined, so with several candidates any one may be taken.
                if (path.toFile().isFile() && path.toFile().getName().toLowerCase().contains("manifest")) {
                    fileTxt = path;
                    break;
                }
            }

            if (fileTxt == null || !fileTxt.toFile().exists()) {
                throw new FaspException("Не найден файл манифеста Aspera");
            }

            List<String> stringList = Files.readAllLines(fileTxt);

            String name = null;
            String filechecksumtype = null;
            String checkSum = null;

            for (String str : stringList) {
                // The whole line is lowercased, so type, name and checksum all come out in
                // lowercase.
                str = str.toLowerCase();
                if (str.contains("filechecksumtype:")) {
                    // The +1 skips the single space after the colon. For "filechecksumtype:
                    // sha-256" this gives 0 + 17 + 1 = 18, leaving "sha-256". Every such line
                    // overwrites the value, so the last type seen before a checksum line is the
                    // one used.
                    int begin = str.indexOf("filechecksumtype:") + "filechecksumtype:".length() + 1;
                    if (str.length() > begin) {
                        filechecksumtype = str.substring(begin).trim(); //GOST-R-34-11-12
                    }
                }

                //ищем контрольную сумму для файла
                if (!str.contains("##") && name != null && str.contains(name) && filechecksumtype != null) {
                    int end = str.indexOf(name);
                    if (end > 0) {
                        checkSum = str.substring(0, end).trim();
                    }
                }
                //ищем имя файла
                if (str.contains("##") && str.contains("## name:")) {
                    // begin points just past "name: ". Exactly 36 characters are taken, the length
                    // of the sample GUID. A shorter remainder leaves name unchanged.
                    int begin = str.indexOf("name: ") + "name: ".length();
                    if (str.length() >= begin + "79f2df0c-95f1-4112-88a4-2ec6f229e205".length()) {
                        //guid
                        name = str.substring(begin, begin + 36).trim();
                    }
                }
            }

            LkFile.RepositoryInfo resultRepositoryInfo = null;
            // All three values are required. The stored path is "/send/" followed by the
            // 36-character name.
            if (filechecksumtype != null && checkSum != null && name != null) {
                resultRepositoryInfo = new LkFile.RepositoryInfo(checkSum, filechecksumtype, "/send/" + name);
            } else {
                log.error("Из манифеста Aspera считаны не все данные ");
                log.info("name:{}, filechecksumtype:{}, checkSum:{}.", name, filechecksumtype, checkSum);
                log.info("manifest:{}", stringList);
                throw new FaspException("Из манифеста Aspera считаны не все данные");
            }

            return resultRepositoryInfo;
        } finally {
            log.debug("finish getRepositoryInfoFromManifest.");
        }
    }

    /**
     * Same transfer without a manifest. sendFile uses the two-argument form because it needs the
     * checksum and name from the manifest.
     */
    public void sendDir(String filesDir) throws FaspException, AuthenticationException {
        ProcessBuilder builder = new ProcessBuilder(ascp,
                "-O", faspPort,
                "-P", sshPort,
                "--mode=send",
                "--src-base=" + filesDir,
                filesDir,
                user + "@" + host + ":\\send"
        );

        Map<String, String> environment = builder.environment();
        // The password goes through the ASPERA_SCP_PASS environment variable rather than the
        // argument list, so it does not appear in the command logged by the two-argument sendDir.
        environment.put("ASPERA_SCP_PASS", password);

        execute(builder);
    }

    /**
     * Добавляется file-manifest-path - путь маниифеста. На выходе в папке
     * формирует текстовый файл.
     */
    public void sendDir(String filesDir, String manifesDir) throws FaspException, AuthenticationException {
        log.info("sendDir filesDir:{}, manifestDir:{}", filesDir, manifesDir);
        // --src-base equals the source directory, so remote paths are relative to it. The copied
        // file arrives under send by its own name, guidTpkg.
        ProcessBuilder builder = new ProcessBuilder(ascp,
                "-O", faspPort,
                "-P", sshPort,
                //построчный вывод в папку manifesDir
                "--file-manifest=text",
                "--file-manifest-path=" + manifesDir,
                "--mode=send",
                "--src-base=" + filesDir,
                filesDir,
                user + "@" + host + ":\\send"
        );

        log.info("sendDir:{}", builder.command());
        Map<String, String> environment = builder.environment();
        environment.put("ASPERA_SCP_PASS", password);

        execute(builder);
    }

    private static void execute(ProcessBuilder procBuilder) throws FaspException, AuthenticationException {
        try {
            SystemUtils.executeProcess(procBuilder);
        } catch (ExecutionException ex) {
            String msg = ex.getMessage().toLowerCase();
            // An authentication failure is recognised only by the text "failed to authenticate" in
            // the lowercased message. Every other failure becomes FaspException.
            if (msg.contains("failed to authenticate")) {
                throw new AuthenticationException("Ошибка авторизации на сервере Aspera", ex);
            }
            throw new FaspException(ex);
        }
    }

    /**
     * @param ascp путь к исполнимому модулю aspera
     * @param host хост сервера aspera
     * @param sshPort ssh порт сервера aspera
     * @param faspPort порт сервера aspera
     * @param user имя пользователя aspera
     * @param password пароль пользователя aspera
     */
    private Fasp(final String ascp, final String host, final String sshPort, final String faspPort, final String user, final String password) {
        this.ascp = ascp;
        this.host = host;
        this.sshPort = sshPort;
        this.faspPort = faspPort;
        this.user = user;
        this.password = password;
    }

    /**
     * The only way to build an instance. Values are stored as given, and the ports stay strings
     * passed straight to ascp.
     */
    public static Fasp of(final String ascp, final String host, final String sshPort, final String faspPort, final String user, final String password) {
        return new Fasp(ascp, host, sshPort, faspPort, user, password);
    }
}
