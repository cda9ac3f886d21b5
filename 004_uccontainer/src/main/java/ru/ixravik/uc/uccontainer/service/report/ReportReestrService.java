/*
 * Declares registry operations on Report records: creating one from an Oes or from ConveyorInfo
 * for an outgoing package, marking reports formed, deleting them, and finding their stored file.
 * Checked failures are reported as ReportReestrException, with OesFileException also possible on
 * the Oes path.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.service.tpkg.ConveyorInfo;

public interface ReportReestrService {
  
  /**
   * Callers must handle both OesFileException and ReportReestrException.
   */
  Report addReportFromOes(TpkgOut tpkgOut, Oes oes, String routCode, String routVersion) throws OesFileException, ReportReestrException;

  void repUsrLinks(Report report);
  
  void putReportAccess(Report report, List<String> tpkgFileNames);
  
  /**
   * Besides the conveyor info, takes the package path and the package's full output file list.
   */
  Report addReportFromConveyorInfo(Path pkgPath, TpkgOut tpkgOut, List<TpkgOutFile> allOutFiles, ConveyorInfo conveyorInfo, String routCode, String routVersion) throws ReportReestrException;

  void setReportStatusFormed(Report report);

  /**
   * Batch form of setReportStatusFormed, working on report ids rather than entities.
   */
  void setReportsStatusFormed(List<Long> reportIdsList);
  
  void deleteReportsPackedFromDisk(Long tpkgOutId, List<Long> reportIdsList);
  
  void deleteReportFinaly(Report report) throws ReportReestrException;
  
  void deleteReportFinaly(Long tpkgOutId, Report report) throws ReportReestrException;

  /**
   * Takes an array of ids, unlike the List used by the other batch methods.
   */
  List<Report> getReportsByIds(Long[] reportIdsArray) throws ReportReestrException;

  void deleteNestedReports(Long tpkgId, Report report) throws ReportReestrException;
  
  Path getStoredReportFile(Report report) throws ReportReestrException;
  
}
