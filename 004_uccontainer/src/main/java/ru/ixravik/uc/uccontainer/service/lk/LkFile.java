/*
 * Describes one file to upload to the personal cabinet: the local file, an optional description,
 * an encryption flag, the name of the file a signature belongs to, and the repository type. Every
 * constructor funnels into the five-argument one, which requires a signed file for a name ending
 * in .sig and rejects one for any other file. The shorter constructors default the repository type
 * to "http", and some recompute the encryption flag from the file itself. RepositoryInfo stays
 * null until it is set later; in the Fasp send path it is filled from the Aspera manifest after
 * upload.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.io.File;
import java.util.Objects;

import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;

/**
 * Описание файла загруженного в ЛК(путь к файлу, описание, является ли зашифрованным и какая подпись добавлена для
 * конкретного типа ТПКГ при значении repositoryType=http
 * При значении repositoryType=fasp обязательно нужно передавать RepositoryInfo(контрольная сумма, тип контрольной
 * суммы и путь репозитория)
 *
 */
public final class LkFile {

    public File file; //путь к файлу
    public String description; //описание файла
    public boolean encrypted; //признак зашифрования файла

    /*
     Имя подписанного файла, соответствующего загружаемому файлу электронной подписи, используется только для файлов с расширением *.sig.
     Данный параметр задает имя файла, с которым ассоциирован данный файл электронной подписи.
     */
    public String signedFile;//имя подписанного файла
    public String repositoryType; //тип репозитория (http, fasp)

    /**
     * No constructor sets this field, so it is null until setRepositoryInfo is called.
     */
    RepositoryInfo repositoryInfo;//информация о репозитории (контрольная сумма и путь)

    /**
     * The file must be non-null or Objects.requireNonNull throws, and the .sig test ignores case.
     * Only the signed file's name is stored, not its path: report.xml.sig with signedFile
     * /tmp/report.xml keeps "report.xml". A non-.sig file with a signed file, or a .sig file
     * without one, raises PersonalCabinetException.
     */
    public LkFile(final File file, final String description, final boolean encrypted, final File signedFile, // важно File
                  final String repositoryType) throws PersonalCabinetException {
        this.file = Objects.requireNonNull(file);
        this.description = description;
        this.encrypted = encrypted;
        this.repositoryType = repositoryType;
        //align signedFile
        if (this.file.getName().toLowerCase().endsWith(".sig")) {
            if (signedFile == null) {
                throw new PersonalCabinetException("Для файла подписи требуется указать имя подписанного файла");
            }
            this.signedFile = signedFile.getName();
        } else if (signedFile != null) {
            throw new PersonalCabinetException("Имя подписанного файла указывается только для файлов подписи *.sig");
        } else {
            this.signedFile = null;
        }
    }

    /**
     * The false passed on is replaced right after delegation by isEncrypted, so the flag reflects
     * the file on disk.
     */
    public LkFile(final File file, final File signedFile) throws PersonalCabinetException { //important File
        this(file, null, false, signedFile, "http");
        this.encrypted = this.isEncrypted();
    }

    /**
     * Here the caller's flag is kept as given, with no check against the file.
     */
    public LkFile(final File file, final boolean encrypted) throws PersonalCabinetException {
        this(file, null, encrypted, null,  "http");
    }

    public LkFile(final File file) throws PersonalCabinetException {
        this(file, null, false, null, "http");
        this.encrypted = this.isEncrypted();
    }

    public LkFile(File file, boolean encrypted, String repositoryType) throws PersonalCabinetException {
        this(file, null, encrypted, null, repositoryType);
    }

    /**
     * The true passed on is overwritten by isEncrypted, so only the file's name and existence
     * decide the flag.
     */
    public LkFile(File file, String repositoryType) throws PersonalCabinetException {
        this(file, null, true, null, repositoryType);
        this.encrypted = this.isEncrypted();
    }

    /**
     * True only for an existing regular file whose name ends in .enc in any case; a missing
     * data.ENC or a directory named x.enc gives false.
     */
    private boolean isEncrypted() {
        return this.file.exists() && this.file.isFile() && this.file.getName().toLowerCase().endsWith(".enc");
    }

    public File getFile() {
        return this.file;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSignedFile() {
        return this.signedFile;
    }

    public String getRepositoryType() {
        return this.repositoryType;
    }

    public LkFile.RepositoryInfo getRepositoryInfo() {
        return this.repositoryInfo;
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setSignedFile(final String signedFile) {
        this.signedFile = signedFile;
    }

    public void setRepositoryType(final String repositoryType) {
        this.repositoryType = repositoryType;
    }

    public void setRepositoryInfo(final LkFile.RepositoryInfo repositoryInfo) {
        this.repositoryInfo = repositoryInfo;
    }

    /**
     * All six fields take part, including the mutable ones. RepositoryInfo does not override
     * equals, so two instances match only when they hold the same RepositoryInfo object or both
     * hold null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LkFile)) return false;
        final LkFile other = (LkFile) o;
        // Compares the stored encrypted field, so setEncrypted affects equality.
        if (this.encrypted != other.encrypted) return false;
        final Object this$file = this.getFile();
        final Object other$file = other.getFile();
        if (this$file == null ? other$file != null : !this$file.equals(other$file)) return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        final Object this$signedFile = this.getSignedFile();
        final Object other$signedFile = other.getSignedFile();
        if (this$signedFile == null ? other$signedFile != null : !this$signedFile.equals(other$signedFile))
            return false;
        final Object this$repositoryType = this.getRepositoryType();
        final Object other$repositoryType = other.getRepositoryType();
        if (this$repositoryType == null ? other$repositoryType != null : !this$repositoryType.equals(other$repositoryType))
            return false;
        final Object this$repositoryInfo = this.getRepositoryInfo();
        final Object other$repositoryInfo = other.getRepositoryInfo();
        if (this$repositoryInfo == null ? other$repositoryInfo != null : !this$repositoryInfo.equals(other$repositoryInfo))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, each mixed in with the prime 59; the flag adds 79 or 97
        // and each null field adds 43. Any setter changes the hash, so an instance must not be
        // mutated while it sits in a hash-based collection.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.encrypted ? 79 : 97);
        final Object $file = this.getFile();
        result = result * PRIME + ($file == null ? 43 : $file.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final Object $signedFile = this.getSignedFile();
        result = result * PRIME + ($signedFile == null ? 43 : $signedFile.hashCode());
        final Object $repositoryType = this.getRepositoryType();
        result = result * PRIME + ($repositoryType == null ? 43 : $repositoryType.hashCode());
        final Object $repositoryInfo = this.getRepositoryInfo();
        result = result * PRIME + ($repositoryInfo == null ? 43 : $repositoryInfo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // RepositoryInfo has no toString, so its part prints as the default class name and hash.
        return "LkFile(file=" + this.getFile() + ", description=" + this.getDescription() + ", encrypted=" + this.encrypted + ", signedFile=" + this.getSignedFile() + ", repositoryType=" + this.getRepositoryType() + ", repositoryInfo=" + this.getRepositoryInfo() + ")";
    }

    //информация о контрольной сумме и пути для Fasp.
    public static class RepositoryInfo{
        /**
         * The fields are package-private and have no getters, so only code in this package reads
         * them.
         */
        String checkSum; //checkSum для файла md5, например.
        String checkSumType; //тип контрольной суммы md5/sha256.
        String path; //path to file in repository

        /**
         * In the Fasp path the checksum and its type come lowercased from the manifest, and the
         * path is "/send/" plus the name read from it.
         */
        public RepositoryInfo(final String checkSum, final String checkSumType, final String path) {
            this.checkSum = checkSum;
            this.checkSumType = checkSumType;
            this.path = path;
        }
    }
}
