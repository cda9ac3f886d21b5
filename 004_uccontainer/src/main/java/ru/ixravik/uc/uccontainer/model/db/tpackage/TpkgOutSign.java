package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Подпись исходящей т-упаковки: роль подписанта и отметка о подписании.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_sign")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TpkgOutSign {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Integer tpkgOutId;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id")
    private SignTypeRole signTypeRole;
    /** 0 - не подписано, иначе подписано */
    @Builder.Default
    private Integer isSigned = 0;
    private String fio;
    private String fioFromCert;
    @OneToMany(mappedBy = "tpkgOutSign", fetch = FetchType.EAGER)
    @ToString.Exclude
    private List<TpkgOutSignMchd> tpkgOutSignMchds;
    /** Для текущего пользователя: назначен ли он подписантом (не хранится) */
    @Transient
    private boolean assignedForSign;
    /** Входит ли роль в вариант подписания (не хранится) */
    @Transient
    private boolean inSignOption;
}
