package ru.ixravik.uc.uccontainer.service;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutFileDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutSignDescr;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    @Autowired
    private ModelMapper modelMapper;

    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;

    private TpkgOutSign convertDescrToTpkgOutSign(TpkgOutSignDescr tpkgOutSignDescr, Integer tpkgOutId) {
        TpkgOutSign tpkgOutSign = new TpkgOutSign();
        // The boolean flag is stored as an integer: true becomes 1, false becomes 0.
        tpkgOutSign.setIsSigned(tpkgOutSignDescr.isSigned() ? 1 : 0);
        // An unknown role id does not fail here; the sign is built with a null role.
        SignTypeRole signTypeRole = signTypeRoleRepo.findById(tpkgOutSignDescr.getSignTypeRoleId()).orElse(null);
        tpkgOutSign.setSignTypeRole(signTypeRole);
        tpkgOutSign.setTpkgOutId(tpkgOutId);
        return tpkgOutSign;
    }

    /**
     * The id is not copied, so the descriptor never carries the database key. Keep this field list
     * in step with convertDescrToTpkgOut.
     */
    private TpkgOutDescr convertTpkgOutToDescr(TpkgOut tpkgOut){
        TpkgOutDescr tpkgOutDescr = new TpkgOutDescr();
        tpkgOutDescr.setDateCreate(tpkgOut.getDateCreate());
        tpkgOutDescr.setDateSend(tpkgOut.getDateSend());
        tpkgOutDescr.setDirName(tpkgOut.getDirName());
        tpkgOutDescr.setDispatchMethodId(tpkgOut.getDispatchMethodId());
        tpkgOutDescr.setFileName(tpkgOut.getFileName());
        tpkgOutDescr.setGuidPkg(tpkgOut.getGuidPkg());
        tpkgOutDescr.setGuidTpkg(tpkgOut.getGuidTpkg());
        tpkgOutDescr.setMsgSubject(tpkgOut.getMsgSubject());
        tpkgOutDescr.setOptId(tpkgOut.getOptId());
        tpkgOutDescr.setPartCnt(tpkgOut.getPartCnt());
        tpkgOutDescr.setPartNum(tpkgOut.getPartNum());
        tpkgOutDescr.setPluginId(tpkgOut.getPluginId());
        tpkgOutDescr.setPluginVer(tpkgOut.getPluginVer());
        tpkgOutDescr.setSrcId(tpkgOut.getSrcId());
        tpkgOutDescr.setStateId(tpkgOut.getStateId());
        tpkgOutDescr.setTaskId(tpkgOut.getTaskId());
        tpkgOutDescr.setTypeId(tpkgOut.getTypeId());
        return tpkgOutDescr;
    }

    private TpkgOut convertDescrToTpkgOut(TpkgOutDescr tpkgOutDescr) {
        // The id is always null, so the built entity never takes an identifier from the
        // descriptor.
        return TpkgOut.builder()
                .id(null)
                .dateCreate(tpkgOutDescr.getDateCreate())
                .dateSend(tpkgOutDescr.getDateSend())
                .dirName(tpkgOutDescr.getDirName())
                .dispatchMethodId(tpkgOutDescr.getDispatchMethodId())
                .stateId(tpkgOutDescr.getStateId())
                .msgSubject(tpkgOutDescr.getMsgSubject())
                .guidTpkg(tpkgOutDescr.getGuidTpkg())
                .fileName(tpkgOutDescr.getFileName())
                .guidPkg(tpkgOutDescr.getGuidPkg())
                .optId(tpkgOutDescr.getOptId())
                .partCnt(tpkgOutDescr.getPartCnt())
                .partNum(tpkgOutDescr.getPartNum())
                .pluginId(tpkgOutDescr.getPluginId())
                .pluginVer(tpkgOutDescr.getPluginVer())
                .srcId(tpkgOutDescr.getSrcId())
                .taskId(tpkgOutDescr.getTaskId())
                .typeId(tpkgOutDescr.getTypeId())
                .build();
    }

    /**
     * ModelMapper matches properties by name, so a renamed field on either side is silently left
     * unset.
     */
    private TpkgOutFileDescr convertTpkgOutFileToDescr(TpkgOutFile tpkgOutFile) {
        return modelMapper.map(tpkgOutFile, TpkgOutFileDescr.class);
    }

    private TpkgOutFile convertDescrToTpkgOutFile(TpkgOutFileDescr tpkgOutFileDescr) {
        return modelMapper.map(tpkgOutFileDescr, TpkgOutFile.class);
    }

    /** Rethrows any throwable without declaring it as a checked exception. */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails; the original throwable propagates unchanged,
        // and the RuntimeException return type lets a caller write "throw rethrow$(e)".
        throw (T) thrown;
    }
}
