package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.proxy.HibernateProxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "tpkg_in", schema = "uncl_core")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TpkgIn {
    /**
     * There is no generator, so the id must be set explicitly before the entity is persisted.
     */
    @Id
    private Integer id;
    private Integer typeId;               //Тип данных
    private Integer receiveMethodId;      //Способ приема пакета
    private Integer stateId;              //Состояние (как было получено)
    private Integer procErrId;            //Состояние обработки
    private Integer taskId;               //Задание на передачу (для исходящих файлов)
    private String dirName;              //Имя каталога на ФС
    private String fileName;             //Имя файла в котором получен пакет
    private String guid;                 //Идентификатор пакета
    private LocalDateTime dateCreate;        //Дата и время формирования пакета
    private LocalDateTime dateReceive;       //Дата получения пакета в рамках СВП (регистрационная дата пакета в СВП)
    private String msgSubject;           //Субъект сообщения пакета из СВП
    private String route;                //Маршрут кодов контейнеров, разделенный ";" через которые пакет попал в СВП
    private Integer archived = 0;           //Архивирован: 0 - не архивирован, 1 - архивирован
    private LocalDateTime dateArch;
    private String usrArch;

    /**
     * Sets everything except id and the archive fields. The id stays null and archived keeps its
     * default of 0, so the id has to be assigned separately before saving.
     */
    public TpkgIn(Integer typeId, Integer receiveMethodId, Integer stateId, Integer procErrId,
        Integer taskId, String dirName, String fileName, String guid,
        LocalDateTime dateCreate, LocalDateTime dateReceive, String msgSubject, String route) {
        this.typeId = typeId;
        this.receiveMethodId = receiveMethodId;
        this.stateId = stateId;
        this.procErrId = procErrId;
        this.taskId = taskId;
        this.dirName = dirName;
        this.fileName = fileName;
        this.guid = guid;
        this.dateCreate = dateCreate;
        this.dateReceive = dateReceive;
        this.msgSubject = msgSubject;
        this.route = route;
    }

    /**
     * Proxies are unwrapped before the classes are compared, and only ids are compared after that.
     * Two instances with null ids are equal only if they are the same object.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        Class<?> oEffectiveClass = o instanceof HibernateProxy ? ((HibernateProxy) o).getHibernateLazyInitializer()
            .getPersistentClass() : o.getClass();
        Class<?> thisEffectiveClass = this instanceof HibernateProxy
            ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
        if (thisEffectiveClass != oEffectiveClass)
            return false;
        TpkgIn tpkgIn = (TpkgIn) o;
        return getId() != null && Objects.equals(getId(), tpkgIn.getId());
    }

    /**
     * Uses only the class, so the hash does not change when the id is set later. As a result, all
     * packages land in the same hash bucket.
     */
    @Override
    public final int hashCode() {
        return this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer()
            .getPersistentClass().hashCode() : getClass().hashCode();
    }

    public TpkgInTypesEnum getType() {
        return TpkgInTypesEnum.getById(this.typeId);
    }

    /**
     * Builder starts with archived at 0, the same default as the entity field.
     */
    public static class TpkgInBuilder {
        private Integer archived = 0;
    }
}
