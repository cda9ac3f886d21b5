/*
 * Spring Data repository for SignOption rows keyed by Long id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;

@Repository
public interface SignOptionRepo extends CrudRepository<SignOption, Long> {

    boolean existsById(Long id);

    /**
     * Despite the derived-style name, this JPQL returns only rows whose actual flag is 1, sorted
     * by id ascending, so inactive options are left out.
     */
    @Query(value = "select signOption from SignOption signOption where signOption.actual=1 order by signOption.id")
    List<SignOption> findAllByOrderById();
}
