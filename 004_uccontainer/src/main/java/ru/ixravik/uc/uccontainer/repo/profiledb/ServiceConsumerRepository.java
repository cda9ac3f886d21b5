/*
 * Finds and removes service consumers, keyed by a code for the kind of service
 * (ProfileDBProcessorImpl uses CABINET and CATALOG) and the id of that service's settings row.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.Plugin;
import ru.ixravik.uc.uccontainer.model.db.profiledb.ServiceConsumer;

@Repository
public interface ServiceConsumerRepository extends CrudRepository<ServiceConsumer, Long> {
    /**
     * Narrowed to one plugin. Spring Data throws IncorrectResultSizeDataAccessException if several
     * rows match.
     */
    @Query("SELECT sc FROM ServiceConsumer sc WHERE sc.code = :code AND sc.serviceId = :service_id AND sc.plugin = :plugin")
    Optional<ServiceConsumer> getServiceConsumer(@Param("code") String code,
                                                 @Param("service_id") Long service_id,
                                                 @Param("plugin") Plugin plugin);
    /**
     * Every consumer of the service, across all plugins.
     */
    @Query("SELECT sc FROM ServiceConsumer sc WHERE sc.code = :code AND sc.serviceId = :service_id")
    List<ServiceConsumer> getServiceConsumerList(@Param("code") String code,
                                                 @Param("service_id") Long service_id);

    /**
     * Bulk delete of every consumer for the code and service id. No row is loaded, so entities
     * already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ServiceConsumer sc " +
            "WHERE sc.code = :code AND sc.serviceId = :service_id")
    void deleteConsumers(@Param("code") String code,
                         @Param("service_id") Long service_id);
}
