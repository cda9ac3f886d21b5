package ru.ixravik.uc.uccontainer.model.db.report;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Маршрут личного кабинета для задания tpkgTaskId: маршрут отправки (routeOut), маршруты получения
 * ИЭС1 и ИЭС2 и адресат.
 */
@Entity
@Table(schema = "uncl_core", name = "pc_routes")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PCRoutes {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private Integer tpkgTaskId;
    private String name;
    private String routeOut;
    private String routeInOes1;
    private String routeInOes2;
    private String routeInIess1;
    private String destination;
}
