/*
 * Declares sign-option operations: listing all options and checking an option id. It resolves one
 * option, or checks that options match, from either reports or form ids, with separate exceptions
 * for an empty option and for a mismatch. Other calls derive signer lists from an option or from
 * reports, and delete signers for an outgoing package.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.List;

import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.exception.SignEmptyOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.SignOptionMismatchException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface SignOptionService {
    // Get all SignOptions
    List<SignOption> getSignOptions();

    boolean isCorrectSignOption(Long idOption);

    /**
     * Each lookup has two overloads, one taking Report objects and one taking form ids. Only the
     * form-id overloads also declare ReportReestrException.
     */
    Long getSignOption(List<Report> reports) throws SignOptionException, SignEmptyOptionException, SignOptionMismatchException;

    Long getSignOption(Long[] formIds) throws ReportReestrException, SignOptionException, SignEmptyOptionException, SignOptionMismatchException;

    Boolean isSignOptionsEquals(Long[] formIds) throws ReportReestrException, SignOptionException, SignEmptyOptionException;

    Boolean isSignOptionsEquals(List<Report> reports) throws SignEmptyOptionException, SignOptionException;

    /**
     * Unlike the other form-id calls, this one declares no checked exceptions and reports its
     * outcome through the returned Result.
     */
    Result checkSignOptions(Long[] formIds);

    List<Integer> getSigners(Long signOption) throws SignOptionException;

    Integer[] getArraySigners(Long signOption) throws SignOptionException;

    List<SignTypeRole> getMultiSigners(List<Report> lstReports);

    List<Integer> getSigners(List<Report> reports) throws SignOptionException, SignEmptyOptionException, SignOptionMismatchException;

    Boolean deleteSignersBySignOption(TpkgOut tpkgOut);

}
