/*
 * Synchronises signer replacement records and their attached files with the list a client sends,
 * using bulk JPQL statements through the EntityManager. refreshList updates or inserts each
 * certificate, moves its current document and signature files back to draft codes, and gives the
 * files named in the request fresh codes. It then calls deleteDrafts to drop files left as drafts
 * and deletes SignerReplacement rows absent from the request. The draft reset and the draft delete
 * only touch files whose profile belongs to one fixed service account. saveReceiverCertList
 * replaces the receiver certificate entries in the key-value table.
 */
package ru.ixravik.uc.uccontainer.repo.signer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.db.signer.APFileCode;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

@Repository
public class SignerReplacementProcessorImpl implements SignerReplacementProcessor{

    private static final Logger log = LoggerFactory.getLogger(SignerReplacementProcessorImpl.class);

    @PersistenceContext
    private EntityManager em;

    @Autowired KeyValueRepo keyValueRepo;

    @Override
    @Transactional
    public void refreshList(SignerReplacementDto[] signerReplacementDtoList) {
        // Collects the id of every certificate kept or created; the final delete removes all other
        // rows, so a certificate missing from the request is dropped.
        List<Long> ids= new ArrayList<>();
        ids.add(-1L);        // чтобы не вывалиться по ошибке синтаксиса запроса, если содержимое стерто

        for (SignerReplacementDto signerDto: signerReplacementDtoList) {
        if (signerDto.getCertificates()!=null) {
            for (SignerCertDto cert : signerDto.getCertificates()) {
                Long id;
                // A certificate with an id is overwritten in place. The role comes from the
                // enclosing group, the pin is stored encrypted, and userId becomes null when no
                // user profile is attached.
                if (cert.getId() != null) { // Existed, change signTypeRole or state
                    id=cert.getId();
                    ids.add(cert.getId());
                    em.createQuery("UPDATE SignerReplacement sr " +
                                    "SET sr.signTypeRoleId = :signTypeRoleId, sr.name = :employeeName,sr.certPath = :certPath, sr.certName = :certName, sr.state = :state, sr.mode = :mode, sr.pin = :pin, sr.userId = :userId " +
                                    "WHERE sr.id = :id ")
                            .setParameter("id", cert.getId())
                            .setParameter("signTypeRoleId", signerDto.getSignTypeRoleId())
                            .setParameter("employeeName", cert.getEmployeeName())
                            .setParameter("certPath", cert.getCertPath())
                            .setParameter("certName", cert.getCertName())
                            .setParameter("state", cert.getIsActive() ? 1 : 0)
                            .setParameter("mode", cert.getMode())
                            .setParameter("pin", JasyptEncryptor.encryptProperty(cert.getPin()))
                            .setParameter("userId", cert.getUserFioActiveProfileDto() == null ? null : cert.getUserFioActiveProfileDto().getUserId())
                            .executeUpdate();
                } else {
                    // A new certificate is built from the group's role and the DTO, then
                    // persisted; its id joins the kept list.
                    SignerReplacement sign = new SignerReplacement(signerDto.getSignTypeRoleId(), cert);
                    em.persist(sign);
                    ids.add(sign.getId());
                    id=sign.getId();
                }

                String ap_doc_code="AP_DOC."+id;             // +uuid
                String ap_sig_code="AP_SIG."+id;             // +uuid
                // The masks match every file already committed to this certificate; e.g. id 7
                // gives AP_DOC.7.% and AP_SIG.7.%.
                String ap_doc_code_mask=ap_doc_code+".%";
                String ap_sig_code_mask=ap_sig_code+".%";
                // Renames matching files to the draft code plus '.' and the file's own id, which
                // keeps the new codes distinct. Only files whose profile belongs to the service
                // user whose uid equals the profile name are changed.
                String resetToDraftQueryText="UPDATE FileWarehouse fw "
                                            +" SET fw.code = concat(:code, '.', cast(fw.id as string)) "
                                            +" WHERE fw.code like :codeFile " //reset replace files to drafts
                                            +"and fw.deltaProfile in (SELECT dp "
                                            + " FROM DeltaUsers du "
                                            + " JOIN ProfileHolder ph ON ph.user = du "
                                            + " JOIN DeltaProfiles dp ON ph.profile = dp"
                                            + " WHERE du.sid = :service_sid AND du.uid = dp.profile_name) "
                                            ;

                // move current sig and doc back to drafts
                em.createQuery(resetToDraftQueryText)
                        .setParameter("codeFile",ap_doc_code_mask)
                        .setParameter("code",APFileCode.getDraftCode("AP_DOC"))
                        .setParameter("service_sid","system@delta.ixravik.ru")
                        .executeUpdate();
                // Runs the same reset for signature files, so a file gets a committed code again
                // below only if the request lists it.
                em.createQuery(resetToDraftQueryText)
                        .setParameter("codeFile",ap_sig_code_mask)
                        .setParameter("code",APFileCode.getDraftCode("AP_SIG"))
                        .setParameter("service_sid","system@delta.ixravik.ru")
                        .executeUpdate();
                // commit files to codes with UUID

                if (cert.getApFileList()!=null) {
                    // Each entry gets one random suffix shared by its document and signature,
                    // pairing them, e.g. AP_DOC.7.<uuid> and AP_SIG.7.<uuid>; files not listed
                    // stay drafts for deleteDrafts.
                    for (APFileDto apFile : cert.getApFileList()) {
                        String sig_docUUID="."+ UUID.randomUUID().toString();
                        if (apFile.getApDocId()!=null) {
                            em.createQuery("UPDATE FileWarehouse fw "+
                                            " SET fw.code = :code " +
                                            " WHERE fw.id = :id ")
                                    .setParameter("code",ap_doc_code+sig_docUUID)
                                    .setParameter("id",apFile.getApDocId())
                                    .executeUpdate();
                        }
                        if (apFile.getApSigId()!=null) {
                            em.createQuery("UPDATE FileWarehouse fw "+
                                    " SET fw.code = :code " +
                                    " WHERE fw.id = :id ")
                                    .setParameter("code",ap_sig_code+sig_docUUID)
                                    .setParameter("id",apFile.getApSigId())
                                    .executeUpdate();
                        }
                    }
                }


            }
        }
        }

        //delete all drafts
        deleteDrafts();

        // delete not existed
        em.createQuery("DELETE FROM SignerReplacement sr "
                +"WHERE sr.id not in (:ids) ")
                .setParameter("ids",ids)
                .executeUpdate();
    }

    /**
     * Deletes files whose code matches DRAFT.AP_DOC.% or DRAFT.AP_SIG.%, limited to the service
     * account's profiles; refreshList calls it only after files have been reset and re-committed.
     */
    @Transactional
    @Override
    public void deleteDrafts() {
        em.createQuery("DELETE FROM FileWarehouse fw "
                + "WHERE (fw.code like :docDraft OR fw.code like :sigDraft) "  // drop not actual files
                + "AND fw.deltaProfile in (SELECT dp "
                + " FROM DeltaUsers du "
                + " JOIN ProfileHolder ph ON ph.user = du "
                + "  JOIN DeltaProfiles dp ON ph.profile = dp "
                + "WHERE du.sid = :service_sid AND du.uid = dp.profile_name) "
        )
                .setParameter("service_sid","system@delta.ixravik.ru")
                .setParameter("docDraft","DRAFT.AP_DOC.%")
                .setParameter("sigDraft","DRAFT.AP_SIG.%")
                .executeUpdate()
        ;
    }

    /**
     * Returns true when a SignerOverlap row exists for this exact ordered pair. The reverse pair
     * is not checked, so allowing (1,2) does not imply (2,1).
     */
    @Override
    public boolean isDuplicationAllowed(Integer typeRoleId, Integer overlapTypeRoleId) {
        // find in overlap
        List<Long> allowed = em.createQuery("SELECT so.id "+
                "FROM SignerOverlap so " +
                "WHERE so.signTypeRoleId = :roleId " +
                "AND so.overlapSignTypeRoleId = :overlapId")
                .setParameter("roleId",typeRoleId)
                .setParameter("overlapId",overlapTypeRoleId)
                .getResultList();
        return (!allowed.isEmpty());
    }

    /**
     * Replaces every receiver certificate entry: the old name and path keys are deleted, then each
     * certificate is stored as two KeyValue rows that share its list position in num.
     */
    @Override
    @Transactional
    public void saveReceiverCertList(List<ReceiverCertDto> recList) {
        //delete old
        em.createQuery("DELETE FROM KeyValue kv "+
                        "WHERE kv.key = :key_name OR kv.key = :key_path"
            )
                .setParameter("key_name","receiver.certivicate.name")
                .setParameter("key_path","receiver.certivicate.path")
                .executeUpdate();
        //save new
        long []indx={0};
        // indx is a one-element array because a lambda cannot reassign a captured local; the first
        // certificate gets num 0 and the second gets 1.
        recList.forEach(cert->{
            KeyValue kv=new KeyValue();
            kv.setKey("receiver.certivicate.name");
            kv.setNum(indx[0]);
            kv.setStringVal(cert.getName());
            // Mode is reduced to a flag: null or 0 stores 0, and any other value, such as 2,
            // stores 1.
            kv.setNumericVal(BigDecimal.valueOf((cert.getMode()==null || cert.getMode()==0)?0:1));
            keyValueRepo.save(kv);
            // The path goes in a separate row under the path key with the same num, so name and
            // path pair up by index.
            kv=new KeyValue();
            kv.setKey("receiver.certivicate.path");
            kv.setNum(indx[0]);
            kv.setStringVal(cert.getPath());
            keyValueRepo.save(kv);
            indx[0]++;
        });
    };
}
