/*
 * Runs a polled queue of cryptographic file jobs keyed by a caller-supplied guid. A caller first
 * registers a job through one of the addOper overloads, which stores it as not done in a shared
 * map. A scheduled task then picks one pending job per run, passes it to EncryptionService,
 * records the code, message and result file, and marks the job done. The same caller then blocks
 * in getResultRE (for file-producing kinds) or getResult (for CHECK_SIG) with the same guid. Those
 * methods poll the map until the job is done, remove it, delete its files and report the outcome,
 * with the outcome text Base64-encoded in a "result" header.
 */
package ru.ixravik.uc.skzi.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.skzi.exceptions.DecryptionException;
import ru.ixravik.uc.skzi.exceptions.EncryptionException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.model.CryptOper;
import ru.ixravik.uc.skzi.model.CryptOperEnum;
import ru.ixravik.uc.skzi.model.FileData;
import ru.ixravik.uc.skzi.model.Result;

/**
 * As a Spring singleton, one instance is shared by every request thread and the scheduler thread,
 * so they share one map and one monitor.
 */
@Service
@Deprecated
public class QueueServiceImpl implements QueueService {
    private static final Logger log = LoggerFactory.getLogger(QueueServiceImpl.class);
    /**
     * Used as fixedDelayString, so the next run of proccessOperations starts 10 ms after the
     * previous run ends.
     */
    private static final String PROCESSING_DELAY = "10";
    /**
     * The poll interval in milliseconds combines with CHECKING_COUNT into the longest wait: 3000 ×
     * 100 ms = 300 000 ms, or five minutes, before a timeout result is returned.
     */
    private static final Integer CHECKING_PERIOD = 100;
    private static final Integer CHECKING_COUNT = 3000;
    /**
     * Name of the response header that carries the Base64-encoded outcome message.
     */
    private static final String RESULT = "result";

    /**
     * Pending and finished jobs keyed by guid; the concurrent map lets the scheduler iterate while
     * request threads put and remove entries.
     */
    private Map<String, CryptOper> map = new ConcurrentHashMap<>();

    @Autowired
    private EncryptionService encryptionService;

    /**
     * Queues a job without recipients or archive flags. Path.of fails on a null file, while file2
     * is optional. Reusing a guid replaces the earlier job, even an unfinished one.
     */
    @Override
    public void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName, String localPse, String localGdbm, String pinCode) {
        CryptOper cp = new CryptOper();
        cp.setGuid(guid);
        cp.setFile(Path.of(file));
        if(file2 != null)
            cp.setFile2(Path.of(file2));
        cp.setOperName(operName);
        cp.setUseSignaturaProfile(useSignaturaProfile);
        cp.setProfileName(profileName);
        cp.setLocalPse(localPse);
        cp.setLocalGdbm(localGdbm);
        cp.setPinCode(pinCode);
        map.put(guid, cp);
        log.info("ADDED TO QUEUE " + cp.toString());
    }

    /**
     * Also stores the recipients and gzip flag, which doEncrypt reads.
     */
    @Override
    public void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName, String localPse, String localGdbm, String[] abonents, boolean gzip, String pinCode) {
        CryptOper cp = new CryptOper();
        cp.setGuid(guid);
        cp.setFile(Path.of(file));
        if(file2 != null) {
            cp.setFile2(Path.of(file2));
        }
        cp.setOperName(operName);
        cp.setUseSignaturaProfile(useSignaturaProfile);
        cp.setProfileName(profileName);
        cp.setLocalPse(localPse);
        cp.setLocalGdbm(localGdbm);
        cp.setAbonents(abonents);
        cp.setGzip(gzip);
        cp.setPinCode(pinCode);
        map.put(guid, cp);
        log.info("ADDED TO QUEUE " + cp.toString());
    }

    /**
     * Also stores the recipients and the sign, sigAtt and encFirst flags, which doEncryptAndSig
     * passes on.
     */
    @Override
    public void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName, String localPse, String localGdbm, String[] abonents, boolean sign, boolean sigAtt, boolean encFirst, String pinCode) {
        CryptOper cp = new CryptOper();
        cp.setGuid(guid);
        cp.setFile(Path.of(file));
        if(file2 != null)
            cp.setFile2(Path.of(file2));
        cp.setOperName(operName);
        cp.setUseSignaturaProfile(useSignaturaProfile);
        cp.setProfileName(profileName);
        cp.setLocalPse(localPse);
        cp.setLocalGdbm(localGdbm);
        cp.setAbonents(abonents);
        cp.setSign(sign);
        cp.setSigAtt(sigAtt);
        cp.setEncFirst(encFirst);
        cp.setPinCode(pinCode);
        map.put(guid, cp);
        log.info("ADDED TO QUEUE " + cp.toString());
    }

    /**
     * Any 2xx status becomes 200 OK with the same headers, and the body bytes are decoded with the
     * platform default charset. Other statuses keep their code and headers but lose the body.
     */
    public ResponseEntity<String> toStringResponseEntity(ResponseEntity<byte[]> byteArrayResponse){
        if(byteArrayResponse.getStatusCode().is2xxSuccessful()){
            String bodyString = null;
            if(byteArrayResponse.getBody() != null){
                bodyString = new String(byteArrayResponse.getBody());
            }
            return ResponseEntity.ok().headers(byteArrayResponse.getHeaders()).body(bodyString);
        } else {
            return ResponseEntity.status(byteArrayResponse.getStatusCode()).headers(byteArrayResponse.getHeaders()).build();
        }
    }

    /**
     * Blocks until the job is done or the poll limit runs out, then answers with the result file
     * as the body or with only the result header. Non-error outcomes use status 200, so callers
     * must read the header to tell success from failure.
     */
    @Override
    public synchronized ResponseEntity<byte[]> getResultRE(String guid) {
        for (int i =0; i< CHECKING_COUNT; i++){
            CryptOper cp = null;
            try {
                // wait releases this object's monitor while sleeping, so other synchronized
                // callers can enter; with no notify in this class, each pass simply waits the full
                // 100 ms.
                wait(CHECKING_PERIOD);
                cp = map.get(guid);
                if(cp != null && cp.isDone()){
                    // These are the kinds whose do methods produce a result file; CHECK_SIG is
                    // served by getResult instead.
                    if(cp.getOperName().equals(CryptOperEnum.SIG_ATT)
                            || cp.getOperName().equals(CryptOperEnum.CHECK_SIG_ATT)
                            || cp.getOperName().equals(CryptOperEnum.SIG)
                            || cp.getOperName().equals(CryptOperEnum.ENC_SIG)
                            || cp.getOperName().equals(CryptOperEnum.ENCRYPT)
                            || cp.getOperName().equals(CryptOperEnum.DECRYPT)
                    ){
                        // The job is removed before its file is read, so a second call with the
                        // same guid finds nothing and ends in the timeout reply.
                        map.remove(guid);
                        log.debug("GETTING RESULT FOR " + cp.toString());
                        HttpHeaders headers = new HttpHeaders();
                        if(cp.getResultCode() == 0){
                            headers.add(RESULT, toBase64("ok"));
                            // The length is taken from the file size and the data from a full read
                            // into memory; a read failure jumps to the IOException handler.
                            FileData fileData = new FileData(cp.getResultFile().toFile().length(), Files.readAllBytes(cp.getResultFile()));
                            deleteFiles(cp);
                            return ResponseEntity
                                    .ok()
                                    .headers(headers)
                                    .contentLength(fileData.getLength())
                                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                                    .body(fileData.getData());
                        } else {
                            // On failure the stored message is sent in the header, and the body
                            // stays empty.
                            headers.add(RESULT, toBase64(cp.getResultMsg()));
                            deleteFiles(cp);
                            return ResponseEntity.ok().headers(headers).build();
                        }

                    } else {
                       // The files are deleted and the client gets 400 with the message, but the
                       // entry is not removed from the map here.
                       deleteFiles(cp);
                        log.warn("Выполнение данной операции не реализовано " + cp.toString());
                        return ResponseEntity.badRequest().header(RESULT, toBase64("Выполнение данной операции не реализовано " + cp.getOperName()
                        )).build();
                    }
                }
            } catch (IOException e){
                // Only Files.readAllBytes throws IOException in this block, and it runs after cp
                // is checked as non-null, so deleteFiles gets a real job.
                log.error(e.getMessage(), e);
                deleteFiles(cp);
                HttpHeaders headers = new HttpHeaders();
                // String.valueOf turns a null exception message into the text "null" before
                // encoding.
                headers.add(RESULT, toBase64(String.valueOf(e.getMessage())));
                return ResponseEntity.ok().headers(headers).build();
            } catch (InterruptedException e) {
                log.warn("Interrupted!", e);
                // Restores the interrupt flag that wait cleared, and the loop continues with its
                // next pass.
                Thread.currentThread().interrupt();
            }
        }
        // Reached after all 3000 passes; the timeout is still reported with status 200 and the
        // message in the header.
        HttpHeaders headers = new HttpHeaders();
        headers.add(RESULT, toBase64("Ошибка таймаута"));
        return ResponseEntity.ok().headers(headers).build();
    }

    private void deleteOriginalFilesOnExit(CryptOper cp){
        if(cp.getFile() != null && cp.getFile().toFile().exists()){
            cp.getFile().toFile().deleteOnExit();
        }
        if(cp.getFile2() != null && cp.getFile2().toFile().exists()){
            cp.getFile2().toFile().deleteOnExit();
        }
        if(cp.getResultFile() != null && cp.getResultFile().toFile().exists()){
            cp.getResultFile().toFile().deleteOnExit();
        }
    }

    /**
     * Each file is deleted before its parent directory, because deleteIfExists only removes an
     * empty directory. For example, if file and file2 share one directory, the first attempt to
     * delete the directory fails and is logged, and the second attempt succeeds.
     */
    private void deleteFiles(CryptOper cp){
        if(cp.getFile() != null){
            deleteFile(cp.getFile());
            deleteFile(cp.getFile().getParent()); //temp - dir
        }
        if(cp.getFile2() != null){
            deleteFile(cp.getFile2());
            deleteFile(cp.getFile2().getParent()); //temp - dir
        }
        if(cp.getResultFile() != null){
            deleteFile(cp.getResultFile());
            deleteFile(cp.getResultFile().getParent()); //temp - dir
        }
    }

    /**
     * Deletion errors, such as a non-empty directory, are logged and swallowed so that cleanup of
     * the remaining paths goes on.
     */
    private void deleteFile(Path filePath){
        try {
            Files.deleteIfExists(filePath);
            log.debug("file deleted " + filePath);
        } catch (IOException e) {
            log.error("error file deleted " + filePath, e);
        }
    }


    /**
     * Same polling scheme as getResultRE, but it returns only a code and message; code 1 marks the
     * timeout and wrong-kind cases.
     */
    public synchronized Result getResult(String guid) {
        for (int i =0; i< CHECKING_COUNT; i++){
            try {
                wait(CHECKING_PERIOD);
                CryptOper cp = map.get(guid);
                if(cp != null && cp.isDone()){
                    // Only CHECK_SIG is handled here; its do method stores no result file, so only
                    // the checker's code and message are passed on.
                    if(cp.getOperName().equals(CryptOperEnum.CHECK_SIG)){
                        map.remove(guid);
                        log.debug("GETTING RESULT FOR " + cp.toString());
                        deleteFiles(cp);
                        return new Result(cp.getResultCode(), cp.getResultMsg());
                    } else {
                        // For other kinds the files are deleted but the entry stays in the map.
                        deleteFiles(cp);

                        log.warn("Выполнение данной операции не реализовано " + cp.toString());
                        return new Result(1, "Выполнение данной операции не реализовано "
                        );
                    }
                }
            } catch (InterruptedException e) {
                log.warn("Interrupted!", e);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
        return new Result(1, "Ошибка таймаута");
    }

    /**
     * Handles at most one job per run: it iterates over the map, skips finished jobs, dispatches
     * the first pending one by kind and returns.
     */
    @Scheduled(fixedDelayString = PROCESSING_DELAY)
    void proccessOperations(){
        // The iterator does not fail on concurrent changes, so jobs added during a run may or may
        // not be seen until the next run.
        for (Map.Entry<String, CryptOper> entry:map.entrySet()){
            CryptOper cp = entry.getValue();
            // Finished jobs stay in the map until a get call removes them, so they are skipped
            // here.
            if(cp.isDone())
                continue;
            log.info("найдена операция ожидающая выполнения " + cp.getOperName());
            //если найдена операция, ожидающая выполнения, то выполняем только её
            if(cp.getOperName().equals(CryptOperEnum.SIG_ATT)){
                doSigAtt(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.CHECK_SIG_ATT)){
                doCheckSigAtt(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.SIG)){
                doSig(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.CHECK_SIG)){
                doCheckSig(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.ENCRYPT)){
                doEncrypt(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.ENC_SIG)) {
                doEncryptAndSig(cp);
            } else if (cp.getOperName().equals(CryptOperEnum.DECRYPT)){
                doDecrypt(cp);
            } else {
                // An unmatched kind is logged but its done flag is not set.
                log.warn("Данная операция не реализована " + cp.getOperName());
            }
            return;
        }
    }

    /**
     * Each do method follows the same pattern: a profile-based call when useSignaturaProfile is
     * set, otherwise the local PSE/GDBM call. On success it stores the result file, code 0 and a
     * message; the method's declared exception type yields code 1 with the exception text.
     */
    private void doSigAtt(CryptOper cp) {
        try {
            Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.signFileAttByProfile(cp.getProfileName(), cp.getFile(), cp.getPinCode());
            } else {
                resultFile = encryptionService.signFileAtt(cp.getFile(), cp.getLocalPse(), cp.getLocalGdbm());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("Файл успешно подписан совмещенной ЭП.");
            log.info("Файл успешно подписан совмещенной ЭП." + cp.toString());
        } catch (SignException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            // done is set last and in finally, so the polling side never sees a job as done before
            // its code, message and file have been stored.
            cp.setDone(true);
        }
    }

    /**
     * Verifies an attached signature; the returned file is stored as the result file, which
     * getResultRE sends back as the body.
     */
    private void doCheckSigAtt(CryptOper cp) {
       try {
           Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.checkSigAttByProfile2(cp.getProfileName(), cp.getFile(), cp.getPinCode());
            } else {
                resultFile = encryptionService.checkSigAtt2(cp.getFile(), cp.getLocalPse(), cp.getLocalGdbm());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("ЭП успешно проверена.");
            log.info("Совмещенная ЭП успешно проверена." + cp.toString());
      } catch (SignException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
    }

    /**
     * Creates a signature for the input file; the file the service returns becomes the body served
     * by getResultRE.
     */
    private void doSig(CryptOper cp) {
        try {
            Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.signFileByProfile(cp.getProfileName(), cp.getFile(), cp.getPinCode());
            } else {
                resultFile = encryptionService.signFile(cp.getFile(), cp.getLocalPse(), cp.getLocalGdbm());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("Файл успешно подписан.");
            log.info("Файл успешно подписан." + cp.toString());
        } catch (SignException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
    }

    /**
     * A runtime exception from the check is recorded as result code 1 with its message, and done
     * is set in finally as in the other operations.
     */
    private void doCheckSig(CryptOper cp) {
        Result result;
        try {
            if(cp.isUseSignaturaProfile()){
                result = encryptionService.checkSigByProfile(cp.getProfileName(), cp.getFile(), cp.getFile2(), cp.getPinCode());
            } else {
                result = encryptionService.checkSig(cp.getLocalPse(), cp.getLocalGdbm(), cp.getFile(), cp.getFile2());
            }
            // Code and message are copied as the checker returned them, so a nonzero code can come
            // from either branch without an exception.
            cp.setResultCode(result.getResultCode());
            cp.setResultMsg(result.getMessage());
        } catch (RuntimeException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
    }

    /**
     * Recipients and gzip come from the second addOper overload; without them the stored values
     * are whatever CryptOper holds by default.
     */
    private void doEncrypt(CryptOper cp) {
        try {
            Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.encryptFileByProfile(cp.getProfileName(), cp.getAbonents(), cp.getFile(), cp.isGzip(), cp.getPinCode());
            } else {
                resultFile = encryptionService.encryptFile(cp.getLocalPse(), cp.getLocalGdbm(), cp.getAbonents(), cp.getFile(), cp.isGzip());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("Файл успешно зашифрован.");
            log.info("Файл успешно зашифрован." + cp.toString());
        } catch (EncryptionException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
     }

    /**
     * The sign, sigAtt and encFirst flags from the third addOper overload are passed straight to
     * the service, which decides the order and form of signing and encryption.
     */
    private void doEncryptAndSig(CryptOper cp) {
        try {
            Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.signAndEncryptFilesOnAbonentsByProfileArchive(cp.getProfileName(), cp.getAbonents(), cp.getFile(), cp.isSign(), cp.isSigAtt(), cp.isEncFirst(), cp.getPinCode());
            } else {
                resultFile = encryptionService.signAndEncryptFilesOnAbonentsArchive(cp.getLocalPse(), cp.getLocalGdbm(), cp.getAbonents(), cp.getFile(), cp.isSign(), cp.isSigAtt(), cp.isEncFirst());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("Файл успешно зашифрован и подписан.");
            log.info("Файл успешно зашифрован и подписан." + cp.toString());
        } catch (EncryptionException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
    }

    /**
     * Decrypts the input file; the service's output path becomes the result file read later by
     * getResultRE.
     */
    private void doDecrypt(CryptOper cp) {
        try {
            Path resultFile;
            if(cp.isUseSignaturaProfile()){
                resultFile = encryptionService.decryptFileByProfile(cp.getProfileName(), cp.getFile(), cp.getPinCode());
            } else {
                resultFile = encryptionService.decryptFile(cp.getFile(), cp.getLocalPse(), cp.getLocalGdbm());
            }
            cp.setResultFile(resultFile);
            cp.setResultCode(0);
            cp.setResultMsg("Файл успешно расшифрован.");
            log.info("Файл успешно расшифрован." + cp.toString());
        } catch (DecryptionException e){
            cp.setResultCode(1);
            cp.setResultMsg(e.getMessage());
        } finally {
            cp.setDone(true);
        }
    }

    /**
     * Encodes the UTF-8 bytes of the text so that Cyrillic messages fit in an ASCII header value;
     * for example, "ok" (bytes 0x6F 0x6B) becomes "b2s=".
     */
    private String toBase64(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
