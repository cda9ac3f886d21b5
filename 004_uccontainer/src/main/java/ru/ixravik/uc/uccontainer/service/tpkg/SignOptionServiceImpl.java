/*
 * Resolves and checks signing schemes (sign options) for reports and outgoing packages, using
 * repositories and the report registry service. The overloads that take report ids load the
 * reports through ReportReestrService and then hand them to the list-based versions. getSignOption
 * relies on isSignOptionsEquals to confirm that the reports share one non-null scheme, and
 * getSigners then turns a scheme into its role ids. checkSignOptions maps these outcomes and
 * exceptions to Result codes. deleteSignersBySignOption deletes package signatures found by a
 * repository query; only when that query finds nothing does it fall back to a cleanup rule for
 * scheme 16.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SignEmptyOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionMismatchException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOptionRoles;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignOptionRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignOptionRolesRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrService;

@Service
public class SignOptionServiceImpl implements SignOptionService {
    private static final Logger log = LoggerFactory.getLogger(SignOptionServiceImpl.class);
    /**
     * Spring supplies these collaborators through the constructor at the end of the class, and
     * they are never reassigned.
     */
    private final ReportReestrService reportReestrService;
    private final SignOptionRepo signOptionRepo;
    private final SignOptionRolesRepo signOptionRolesRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;

    @Override
    public List<SignOption> getSignOptions() {
        // Delegates straight to the repository with no filtering.
        return signOptionRepo.findAllByOrderById();
    }

    @Override
    public boolean isCorrectSignOption(Long signOptionId) {
        // A null id returns false without a repository call; otherwise the id is valid only if a
        // scheme row with that id exists.
        if (signOptionId != null) {
            Optional<SignOption> optionalSignOption = signOptionRepo.findById(signOptionId);
            return optionalSignOption.isPresent();
        }
        return false;
    }

    @Override
    public Long getSignOption(List<Report> reports) throws SignOptionException, SignEmptyOptionException, SignOptionMismatchException {
        // The first report's scheme is the candidate. A null or empty list, or a null first
        // element, fails with SignOptionException instead.
        if (reports != null && !reports.isEmpty() && reports.get(0) != null) {
            var result = reports.get(0).getSignOptionId();
            // The check throws SignEmptyOptionException when the shared scheme is unset, so a
            // value returned here is never null.
            if (isSignOptionsEquals(reports)) {
                return result;
            } else {
                throw new SignOptionMismatchException("Не совпадают схемы подписания у разных отчетов");
            }
        } else {
            throw new SignOptionException("Отсутствует отчет(ы) для упаковки");
        }
    }

    @Override
    public Long getSignOption(Long[] reportIds) throws ReportReestrException, SignOptionException, SignEmptyOptionException, SignOptionMismatchException {
        // Lookup failures from the registry surface as ReportReestrException before any scheme
        // comparison.
        List<Report> reports = reportReestrService.getReportsByIds(reportIds);
        return getSignOption(reports);
    }

    @Override
    public Boolean isSignOptionsEquals(Long[] reportIds) throws ReportReestrException, SignOptionException, SignEmptyOptionException {
        var reports = reportReestrService.getReportsByIds(reportIds);
        return isSignOptionsEquals(reports);
    }


    @Override
    public Boolean isSignOptionsEquals(List<Report> reports) throws SignEmptyOptionException, SignOptionException {
        if (reports != null && !reports.isEmpty()) {
            var signOptionId = reports.get(0).getSignOptionId();
            var signOptionEmpty = signOptionId == null; // == null если схема еще не заполнена

            // Example: schemes [5, null, 5] pass because null entries are skipped once the first
            // is set. [5, 7] returns false at 7, [null, 5] returns false at 5, and [null, null]
            // runs to the end and throws.
            for (var report : reports) {
                if (signOptionId == null && report.getSignOptionId() != null)
                    return false; /* нет null  */
                if (signOptionId != null && report.getSignOptionId() != null && !signOptionId.equals(report.getSignOptionId()))
                    return false;
            }
            // This is reached only when no mismatch was found, so a list whose schemes are all
            // null reports a missing scheme rather than a mismatch.
            if (signOptionEmpty) throw new SignEmptyOptionException("Не задана схема подписания");
            return true;
        } else {
            throw new SignOptionException("Не задан список отчетов");
        }
    }

    @Override
    public Result checkSignOptions(Long[] reportIds) {
        log.info("check sign options");
        // Code 0 means the schemes match. Code 1 means a mismatch, a registry error or a missing
        // list. Code 2 means no scheme is set yet and one must be assigned by hand.
        try {
            if (isSignOptionsEquals(reportIds)) {
                return new Result(0);
            } else {
                return new Result(1, "Схемы подписания у разных отчетов разные. Они не могут быть упакованы в одной упаковке.");
            }
        } catch (ReportReestrException | SignOptionException e) {
            // Only these errors are logged; the empty-scheme case below returns its code silently.
            log.error("Error while check sign options: ", e);
            return new Result(1, e.getMessage());
        } catch (SignEmptyOptionException e) {
            return new Result(2, "Не задана схема подписания в реестре отчетной информации. Необходимо задать схему подписания вручную.");
        }
    }

    @Override
    public List<Integer> getSigners(Long signOptionId) throws SignOptionException {
        Optional<SignOption> signOptionOptional = signOptionRepo.findById(signOptionId);
        if (signOptionOptional.isPresent()) {
            // The role ids keep the order of the rows the repository returns, and a scheme with no
            // roles is treated as an error rather than returned as an empty list.
            List<SignOptionRoles> signOptionRoles = signOptionRolesRepo.findBySignOptionOrderById(signOptionOptional.get());
            if (signOptionRoles != null && !signOptionRoles.isEmpty()) {
                List<Integer> signTypeRoles = new ArrayList<>();
                for (SignOptionRoles signOptionRole : signOptionRoles) {
                    signTypeRoles.add(signOptionRole.getSignTypeRole().getId());
                }
                return signTypeRoles;
            } else {
                throw new SignOptionException("Список подписантов для заданной схемы подписания не задан");
            }
        } else {
            throw new SignOptionException("Заданная схема подписания не найдена");
        }
    }

    @Override
    public Integer[] getArraySigners(Long signOptionId) throws SignOptionException {
        // This is an array view of the same list, so both not-found errors propagate unchanged.
        return getSigners(signOptionId).toArray(new Integer[0]);
    }

    @Override
    public List<SignTypeRole> getMultiSigners(List<Report> reports) {
        // A null list gives a fresh empty list without touching the repositories.
        if (reports == null)
            return new ArrayList<>();

        // Unlike getSignOption, mixed schemes are allowed here. Each report's scheme is looked up
        // separately, reports with no scheme or an unknown id are skipped, and a scheme shared by
        // several reports is added once per report.
        List<SignOption> signOptions = new ArrayList<>();
        for (Report report : reports) {
            if (report != null && report.getSignOptionId() != null)
                signOptionRepo.findById(report.getSignOptionId()).ifPresent(signOptions::add);
        }
        // The collected schemes, possibly none, are passed to the repository query as they are.
        return signTypeRoleRepo.findBySignOptions(signOptions);
    }

    @Override
    public List<Integer> getSigners(List<Report> reports) throws SignOptionException, SignEmptyOptionException, SignOptionMismatchException {
        // Combines scheme resolution with the signer lookup, so the errors from both steps pass
        // through.
        return getSigners(getSignOption(reports));
    }

    @Override
    public Boolean deleteSignersBySignOption(TpkgOut tpkgOut) {
        // A missing package or package scheme returns false before any repository work.
        if (tpkgOut != null && tpkgOut.getSignOptionId() != null) {
            log.debug("select sign to delete");
            // Each signature this query returns is deleted one at a time, and true reports that at
            // least one deletion happened.
            List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findSignOptionRolesXorByTpkgOutId(tpkgOut.getId());
            if (tpkgOutSigns != null && !tpkgOutSigns.isEmpty()) {
                for (TpkgOutSign tpkgOutSign : tpkgOutSigns) {
                    log.debug("del tpkgOutSign:{}", tpkgOutSign);
                    tpkgOutSignRepo.delete(tpkgOutSign);
                }
                return true;
            } else {
                // The scheme-16 rule runs only when the query found nothing, and its outcome
                // becomes this method's result.
                return deleteSigner17BySignOption16(tpkgOut);
            }
        } else {
            return false;
        }
    }

    /**
     * Deletes the unsigned role-17 signature of a package on scheme 16 once roles 1 and 2 are both
     * signed, and returns whether it deleted anything.
     */
    private boolean deleteSigner17BySignOption16(TpkgOut tpkgOut) {
        if (tpkgOut.getSignOptionId().equals(16L)) {
            log.debug("for option 16 check for delete sign 17 if signed 1 and 2");
            List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
            Map<Integer, TpkgOutSign> tpkgOutSignMap = new HashMap<>();
            for (TpkgOutSign tpkgOutSign : tpkgOutSigns) {
                // Signatures are keyed by role id, so if a role occurs twice, the later row in the
                // returned order replaces the earlier one.
                tpkgOutSignMap.put(tpkgOutSign.getSignTypeRole().getId(), tpkgOutSign);
            }
            // для схемы подписания 16 должны быть обязательно оба подписанта 1 и 2 и заглушка 17
            var tpkgOutSign1 = tpkgOutSignMap.get(1);
            var tpkgOutSign2 = tpkgOutSignMap.get(2);
            var tpkgOutSign17 = tpkgOutSignMap.get(17);
            // Example: roles 1 and 2 signed and role 17 present with isSigned 0 deletes role 17.
            // If either of roles 1 or 2 is unsigned, or role 17 is missing or already signed,
            // nothing is deleted and false is returned.
            if (tpkgOutSign1 != null && tpkgOutSign2 != null && tpkgOutSign17 != null
                    && tpkgOutSign1.getIsSigned() != 0 && tpkgOutSign2.getIsSigned() != 0
                    && tpkgOutSign17.getIsSigned() == 0) {
                log.debug("deleting sign 17 for sign option 16");
                tpkgOutSignRepo.delete(tpkgOutSign17);
                return true;
            }
        }
        return false;
    }

    /**
     * As the only constructor, this is the one Spring uses to inject all five collaborators.
     */
    public SignOptionServiceImpl(final ReportReestrService reportReestrService, final SignOptionRepo signOptionRepo, final SignOptionRolesRepo signOptionRolesRepo, final TpkgOutSignRepo tpkgOutSignRepo, final SignTypeRoleRepo signTypeRoleRepo) {
        this.reportReestrService = reportReestrService;
        this.signOptionRepo = signOptionRepo;
        this.signOptionRolesRepo = signOptionRolesRepo;
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.signTypeRoleRepo = signTypeRoleRepo;
    }
}
