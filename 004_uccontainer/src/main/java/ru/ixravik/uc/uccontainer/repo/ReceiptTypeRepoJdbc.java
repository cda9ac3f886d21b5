/*
 * JDBC implementation of the receipt type lookup that reads the whole table through a Spring
 * named-parameter template.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.ReceiptType;

@Repository
public class ReceiptTypeRepoJdbc implements ReceiptTypeRepo {

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<ReceiptType> findAll() {
        String sql = "SELECT * FROM uncl_core.receipt_type";
        // The row mapper fills ReceiptType properties from columns whose names match, including
        // underscore-to-camelCase. An empty table yields an empty list.
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(ReceiptType.class));
    }
}
