package ru.ixravik.uc.uccontainer.model.xml.metadata;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *  - req_nsi
 *         <nsi id="8D8AAEB7-5229-1B73-D553-EFB7FFDDCC2F">NNS Control AIS TO</nsi>
 *         <nsi id="B765EA22-F02E-2F85-5A39-E60C0D9E87BC">UFK_OKATO_OKTMO</nsi>
 *         <nsi id="B952BF9F-91AE-C6BB-D3C0-D1B9FC02E257">nsi_FKR</nsi>
 *         <nsi id="678AED1C-67C0-F5B6-BFE0-F067C745D2DD">nsi_naselen</nsi>
 *         <nsi id="DF169A6D-483B-0AD0-4396-50772E724E36">nsi_naselen_docs</nsi>
 *         <nsi id="88470655-5DA9-EBC8-90AB-DC5ED7CF7967">nsi_KBK</nsi>
 *         <nsi id="3465765B-D245-B275-550E-ED7C4D092426">nsi_KOSGU</nsi>
 *         <nsi id="D098EEA2-9812-4AA7-6315-C1AF85CE87C4">nsi_KFO</nsi>
 *         <nsi id="3A7E148D-83FB-3DCA-F405-E11867FFB98D">nsi_KCSR</nsi>
 *         <nsi id="E0371EC3-702E-7A0F-F607-125AAE3EC608">nsi_KVR</nsi>
 *         <nsi id="BA7DDC82-59E2-B317-A5B1-86FFCE7644A0">nsi_RBS</nsi>
 *         <nsi id="DF6546DD-34BA-5D01-9C25-6D2844979F44">nsi_KESR</nsi>
 */
@NoArgsConstructor
@Data
public class MetaReqNSI
{
    /**
     * Each req_nsi element of MetaInfo binds to one MetaReqNSI. Without an annotation, the child
     * element name is taken from the property name: nsi; each nsi child is one item, in document
     * order.
     */
    private List<MetaNSI> nsi;
}
