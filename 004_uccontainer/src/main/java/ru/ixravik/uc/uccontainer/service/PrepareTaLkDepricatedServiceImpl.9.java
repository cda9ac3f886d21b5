package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.db.MachineReadPoa;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.TaLkDescription;
import ru.ixravik.uc.uccontainer.model.xml.ta.MachineReadPoaDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutFileDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutSignDescr;
import ru.ixravik.uc.uccontainer.repo.MachineReadPoaRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Builds a TA archive with description.xml for signing on another machine, and loads the signed
 * archive back. The description.xml written by createDescriptionFile is what
 * uploadTaToSignInOtherMachine reads, so both sides must use the same TaLkDescription layout.
 */
@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {
  private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);
  @Autowired
  private TpkgOutRepo tpkgOutRepo;
  @Autowired
  private TpkgOutFileRepo tpkgOutFileRepo;
  @Autowired
  private TpkgOutSignRepo tpkgOutSignRepo;

  @Autowired
  private LoggerAPIService loggerAPIService;

  @Autowired
  private MachineReadPoaRepository machineReadPoaRepository;

  @Autowired
  private ProfileService profileService;

  /**
   * Копирует директорию TA во временную папку, добавляет файл описания
   * description.xml и упаковывает всё в zip архив для подписания.
   *
   * @param tpkg TA, ЛК
   * @param operId идентификатор операции в журнале
   * @return путь к сформированному архиву
   */
  private Path downloadOneTA(TpkgOut tpkg, long operId) throws Exception{
    Path dirPath =
        Path.of(profileService.getStoragePath().toString(),
            tpkg.getDirName());

    // The TA folder is copied, so description.xml is added to the copy and the storage folder
    // stays unchanged.
    Path tmpDir = Files.createTempDirectory ("TA_DIR_");
    try {
      FileUtils.copyDirectory(dirPath.toFile(), tmpDir.toFile());
    } catch (IOException e){
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Ошибка подготовки файла для подписания", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка подготовки файла для подписания",
          ActionStates.ACTION_ERROR.Id());
      log.error("Error while copy dir OES:", e);
      // endAction has already closed the journal action with an error, so the caller must not end
      // it again.
      throw new Exception("Ошибка подготовки файла для подписания", e);
    }

    createDescriptionFile(tpkg, tmpDir);
    loggerAPIService.logEvent(operId, this.getClass().getName(),
        "Формирование xml-файла с описанием", EventStates.EXECUTED.Id());
    // The zip goes into its own temp folder, so it is not inside the folder being compressed and
    // survives when tmpDir is deleted in finally. Nothing here deletes it afterwards.
    Path dirForZip = Files.createTempDirectory("TA_");
    Path zipPath = Path.of(dirForZip.toString(), tpkg.getFileName());

    log.info("путь к выгружаемому архиву "+ zipPath);

    try {
      MyFileUtils.compress(tmpDir.toString(), zipPath.toString());
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Формирование архива с файлом описания и файлами ТА", EventStates.EXECUTED.Id());
    } catch (IOException e){
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Формирование архива с файлом описания и файлами ТА", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка подготовки файла для подписания",
          ActionStates.ACTION_ERROR.Id());
      log.error("Error while compress files OES:", e);
      throw new Exception("Ошибка подготовки файла для подписания", e);
    } finally {
      // очищаем временную директорию
      try {
        // Runs whether compression succeeded or failed. A failed cleanup is only logged as a
        // warning and does not fail the download.
        FileUtils.deleteDirectory(tmpDir.toFile());
      } catch (IOException e){
        log.warn("Error while delete tmp dir:", e);
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Не очищена временная директория", EventStates.WARNING.Id());
      }
    }
    loggerAPIService.endAction(operId, "Выгружен файл для подписания: " +
            zipPath.getFileName().toString(),
        ActionStates.EXECUTED.Id());
    return zipPath;
  }

  @Override
  public ResponseEntity<Object> downloadTaToSignInnerArchive(Integer tpkgId) {
    long operId = loggerAPIService.
        beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA.id(),
            ShellAction.getExtName(),
            ShellAction.getVersion());

    // The archive already stored under the package folder is returned as is. Nothing is rebuilt
    // here.
    TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);

    Path zipPath = Path.of(profileService.getStoragePath().toString(),
        tpkgOut.getDirName(),
        tpkgOut.getFileName());

    loggerAPIService.endAction(operId, "Выгружен файл для подписания: " +
            zipPath.getFileName().toString(),
        ActionStates.EXECUTED.Id());
    return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
  }

  /**
   * Загружает архив с подписанными файлами: распаковывает его во временную папку,
   * читает файл описания description.xml, сохраняет или обновляет упаковку и подписантов
   * и переносит файлы в папку хранения ТА.
   *
   * @param multipartFile файл ZIP UCC
   * @return результат загрузки
   */
  @Override
  @Transactional
  public Result uploadTaToSignInOtherMachine(MultipartFile multipartFile) {
    long operId = loggerAPIService.
        beginAction(ShellAction.SHL_UPLOAD_TO_SIGN_TA.id(),
            ShellAction.getExtName(),
            ShellAction.getVersion());

    // A random UUID subfolder keeps concurrent uploads from unpacking into the same place.
    Path tmpDir = Path.of (System.getProperty("java.io.tmpdir"),
        UUID.randomUUID().toString());
    // распаковываем multipart в tmp, чтобы посмотреть какой TaLkDescription
    try {
      MyFileUtils.decompressFromMultipartFileSameEnc(multipartFile, tmpDir.toString());
    } catch (IOException e){
      log.error(e.getMessage(), e);
    }

    // The archive is expected to hold a single top-level folder with description.xml inside. With
    // several entries, which one is taken depends on listFiles order.
    Path dirTa = tmpDir.toFile().listFiles()[0].toPath();
    loggerAPIService.logEvent(operId, this.getClass().getName(),
        "Архив распакован во временную папку", EventStates.EXECUTED.Id());

    Path description = Path.of(dirTa.toString(), "description.xml");
    JAXBContext context;
    TaLkDescription taLkDescription;
    try {
      context = JAXBContext.newInstance(TaLkDescription.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      taLkDescription = (TaLkDescription) unmarshaller.unmarshal(description.toFile());
      log.info("данные из description.xml");
      log.info(taLkDescription.toString());
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Прочитан дискриптор", EventStates.EXECUTED.Id());
      TpkgOut tpkgOut = convertDescrToTpkgOut(taLkDescription.getTpkgOut());
      // Both paths are made absolute and normalized so that ".." segments are resolved before
      // startsWith compares them component by component.
      Path storageDir = Path.of(profileService.getStoragePath().toString())
          .toAbsolutePath().normalize();
      Path dirTo = Path.of(profileService.getStoragePath().toString(),
          tpkgOut.getDirName());
      Path dirToAbs = dirTo.toAbsolutePath().normalize();
      // Resolved against the storage root, a dirName such as "../x" normalizes to a path outside
      // it and is rejected. A dirName equal to the root is rejected too, because the steps below
      // would otherwise clean and delete the whole storage folder. Throwing JAXBException sends
      // this to the same handler as an unreadable descriptor.
      if (!dirToAbs.startsWith(storageDir) || dirToAbs.equals(storageDir)) {
        throw new JAXBException("Недопустимое имя папки ТА в дискрипторе: "
            + tpkgOut.getDirName());
      }
      // The package GUID decides the branch: an unknown GUID inserts a new package, a known one
      // updates the existing row.
      TpkgOut existTpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgOut.getGuidTpkg());
      if (existTpkgOut == null){
        log.info("Сохраняем ТА ЛК как новую упаковку");
        // The id returned by insert becomes the foreign key of every file and signer row created
        // below.
        Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);

        List<TpkgOutFile> tpkgOutFiles = new ArrayList<>();
        List<TpkgOutFileDescr> fileDescrs = taLkDescription.getTpkgOutFileDescrs();
        fileDescrs.forEach( f->{
          tpkgOutFiles.add(convertDescrToTpkgOutFile(f));
        });

        // ini TpkgOutFile fk tpkgId
        tpkgOutFiles.forEach(f->{
          f.setTpkgId(tpkgOutId);
          tpkgOutFileRepo.insert(f);
        });
        // ini TpkgOutSign fk tpkgOutId
        List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
        log.info("список всех подписантов из description.xml");
        log.info(signDescrs.toString());
        for (TpkgOutSignDescr signDescr : signDescrs) {
          MachineReadPoaDescr mrpoaDescr = signDescr.getMachineReadPoaDescr();
          TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, tpkgOutId);
          if (mrpoaDescr != null) {
            MachineReadPoa mrpoa =
                new MachineReadPoa(mrpoaDescr.getXmlFileName(), mrpoaDescr.getSigFileName());
            mrpoa = machineReadPoaRepository.save(mrpoa);
            tpkgOutSign.setMachineReadPoa(mrpoa);
          }
          tpkgOutSignRepo.save(tpkgOutSign);
        }
      }else {
        log.info("Найден ТА ЛК с таким же идентификатором. Обновляем упаковку");
        // упаковка с таким гид уже есть: обновляем её данные,
        // подписантов удаляем и записываем вновь из xml
        existTpkgOut.setStateId(tpkgOut.getStateId());
        existTpkgOut.setSrcId(tpkgOut.getSrcId());
        existTpkgOut.setMsgSubject(tpkgOut.getMsgSubject());
        existTpkgOut.setDispatchMethodId(tpkgOut.getDispatchMethodId());
        existTpkgOut.setDateSend(tpkgOut.getDateSend());
        tpkgOutRepo.update(existTpkgOut);

        // Old signers are removed first, so the stored list matches the descriptor exactly, with
        // no duplicates left from an earlier upload. File rows are not touched in this branch.
        tpkgOutSignRepo.deleteByTpkgOutId(existTpkgOut.getId());

        log.info("список всех подписантов из description.xml");
        List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
        // new TpkgOutSign reference existTpkgOut
        for (TpkgOutSignDescr signDescr : signDescrs) {
          MachineReadPoaDescr mrpoaDescr = signDescr.getMachineReadPoaDescr();
          TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, existTpkgOut.getId());
          if (mrpoaDescr != null) {
            MachineReadPoa mrpoa =
                new MachineReadPoa(mrpoaDescr.getXmlFileName(), mrpoaDescr.getSigFileName());
            mrpoa = machineReadPoaRepository.save(mrpoa);
            tpkgOutSign.setMachineReadPoa(mrpoa);
          }
          tpkgOutSignRepo.save(tpkgOutSign);
        }
      }

      try{
        // FileUtils.moveDirectory fails if the destination already exists, so any previous folder
        // is removed before the move.
        if (Files.exists(dirTo)){
          FileUtils.cleanDirectory(dirTo.toFile());
          FileUtils.deleteDirectory(dirTo.toFile());
        }
        FileUtils.moveDirectory(dirTa.toFile(), dirTo.toFile());
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Перенесено в папку хранения ТА", EventStates.EXECUTED.Id());
      } catch (IOException e){
        log.error(e.getMessage(), e);
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Ошибка записи/чтения файла", EventStates.ACTION_ERROR.Id());
        loggerAPIService.endAction(operId, "Ошибка записи/чтения файла",
            ActionStates.ACTION_ERROR.Id());
      }
    } catch (JAXBException e) {
      log.error(e.getMessage(), e);
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Ошибка чтения дискриптора", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка чтения дискриптора",
          ActionStates.ACTION_ERROR.Id());
    }

    loggerAPIService.endAction(operId, "Выполнена загрузка ТА",
        ActionStates.EXECUTED.Id());
    return new Result(0, "Файлы успешно загружены.");
  }

  private boolean isAllSignsCollected(List<TpkgOutSign> tpkgOutSigns){
    // AtomicBoolean is used because the lambda cannot assign a local variable. A null or empty
    // list yields true. Only an isSigned value of 0 counts as not signed.
    AtomicBoolean result = new AtomicBoolean(true);
    if (tpkgOutSigns != null) {
      tpkgOutSigns.forEach(tpkgOutSign -> {
        if (tpkgOutSign.getIsSigned() == 0){
          result.set(false);
        }
      });
    }
    return result.get();
  }

  /**
   * Формирует файл описания description.xml для упаковки.
   *
   * @param tpkgOut упаковка ТА
   * @param dir путь к папке, куда скидываем файл description.xml
   * @return путь к файлу description.xml
   */
  private Path createDescriptionFile(TpkgOut tpkgOut, Path dir){
    Path descriptionFile = Path.of(dir.toString(), "description.xml");
    log.info("Путь до временного файла description.xml "+descriptionFile.toString());
    Marshaller jaxbMarshaller;
    try {
      jaxbMarshaller = JAXBContext.newInstance(TaLkDescription.class).createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

      TaLkDescription description = new TaLkDescription();
      // With a null package, an empty description is still written to the file.
      if (tpkgOut != null) {
        // fill TpkgOutFileDescr
        List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
        List<TpkgOutFileDescr> tpkgOutFileDescrs = new ArrayList<>();
        tpkgOutFiles.forEach(
            t -> {
              tpkgOutFileDescrs.add(convertTpkgOutFileToDescr(t));
            }
        );
        // fill TpkgOutDescr
        TpkgOutDescr tpkgOutDescr = convertTpkgOutToDescr(tpkgOut);

        description.setTpkgOut(tpkgOutDescr);
        description.setTpkgOutFileDescrs(tpkgOutFileDescrs);

        // fill TpkgOutSignDescr
        List<TpkgOutSign> tOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        List<TpkgOutSignDescr> tpkgOutDescrs = new ArrayList<>();
        for (TpkgOutSign ts : tOutSigns){
          MachineReadPoa mrPoa = ts.getMachineReadPoa();
          String mchdFileName = null;
          String mchdFileSigName = null;
          if (mrPoa != null){
            mchdFileName = mrPoa.getXmlFileName();
            mchdFileSigName = mrPoa.getSigFileName();
          }
          tpkgOutDescrs.add(
              convertTpkgOutSignToDescr(ts,
                  mchdFileName,
                  mchdFileSigName));
        }
        description.setTpkgOutSignDescrs(tpkgOutDescrs);

        log.info("marshalled description");
        log.info(description.toString());
      }
      // A JAXBException is only logged, and the path is returned even if the file was not written.
      jaxbMarshaller.marshal(description, descriptionFile.toFile());
    } catch (JAXBException e){
      log.error(e.getMessage(), e);
    }
    return descriptionFile;
  }

  private TpkgOutSignDescr convertTpkgOutSignToDescr(TpkgOutSign tpkgOutSign,
                                                     String mchdFileName,
                                                     String mchdFileSigName){
    TpkgOutSignDescr tSigDescr = new TpkgOutSignDescr();

    // A power-of-attorney entry is written only when both the XML and signature file names are
    // present.
    if (mchdFileName != null && mchdFileSigName != null) {
      tSigDescr.setMachineReadPoaDescr(new MachineReadPoaDescr(mchdFileName, mchdFileSigName));
    }
    // Only the value 1 is written as signed. Any other value, not just 0, becomes false.
    tSigDescr.setSigned(tpkgOutSign.getIsSigned() == 1);
    tSigDescr.setSignTypeRoleId(tpkgOutSign.getSignTypeRole().getId());
    return tSigDescr;
  }

}
