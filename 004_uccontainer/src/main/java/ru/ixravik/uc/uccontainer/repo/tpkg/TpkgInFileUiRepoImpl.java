/*
 * Reads the files of one incoming package from uncl_core.tpkg_in_file through a
 * NamedParameterJdbcTemplate. findDtoByTpkgInId returns one page of files ordered by file id, each
 * mapped together with its state. findByTpkgInIdCount returns the total for the same package, so a
 * caller can work out how many pages there are. Both methods bind the package id as the named
 * parameter tpkgId and log their SQL at info level.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFileState;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInFileDto;

@Repository
public class TpkgInFileUiRepoImpl implements TpkgInFileUiRepo {

    private static final Logger log = LoggerFactory.getLogger(TpkgInFileUiRepoImpl.class);

    private static final String SCHEMA = "uncl_core";

    private static final String TABLE = "tpkg_in_file";

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public TpkgInFileUiRepoImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<TpkgInFileDto> findDtoByTpkgInId(Integer tpkgId, Integer pageIndex, Integer pageSize) {
        // The left join keeps files that have no state row. Ordering by f.id gives the paging a
        // fixed sequence across calls.
        String sql = "select " +
            "f.id, " +
            "f.file_name, " +
            "f.guid, " +
            "f.date_create, " +
            "s.id as state_id, " +
            "s.code as state_code, " +
            "s.name as state_name " +
            "from " + SCHEMA + "." + TABLE + " f " +
            "left join " + SCHEMA + ".tpkg_in_file_state s on f.state_id = s.id " +
            "where tpkg_id = :tpkgId " +
            "order by f.id ";

        StringBuilder sbSql = new StringBuilder(sql);

        // The paging clause is appended after order by because limit and offset must follow it in
        // the statement.
        buildSqlPortion(sbSql, pageIndex, pageSize);

        sql = sbSql.toString();

        log.info(sql);

        SqlParameterSource namedParameters = new MapSqlParameterSource()
            .addValue("tpkgId", tpkgId);

        return namedParameterJdbcTemplate.query(sql, namedParameters, getTpkgInFileDtoRowMapper());
    }

    /**
     * getInt returns 0 for SQL NULL. A file with no state row therefore gets a state object with
     * id 0 and a null code and name. The state object itself is always set.
     */
    private RowMapper<TpkgInFileDto> getTpkgInFileDtoRowMapper() {
        return (rs, rowNum) -> {
            TpkgInFileDto tpkgInFileDto = new TpkgInFileDto();
            tpkgInFileDto.setId(rs.getInt("id"));
            tpkgInFileDto.setName(rs.getString("file_name"));
            tpkgInFileDto.setGuid(rs.getString("guid"));
            Timestamp timestamp =rs.getTimestamp("date_create");
            // date_create may be NULL, and then dateCreate stays unset rather than failing on
            // toLocalDateTime.
            if (timestamp != null){
                tpkgInFileDto.setDateCreate(timestamp.toLocalDateTime());
            }

            TpkgInFileState state = new TpkgInFileState();
            state.setId(rs.getInt("state_id"));
            state.setCode(rs.getString("state_code"));
            state.setName(rs.getString("state_name"));
            tpkgInFileDto.setStatus(state);
            return tpkgInFileDto;

        };
    }

    @Override
    public Integer findByTpkgInIdCount(Integer tpkgId) {
        // Uses the same from and where clauses as findDtoByTpkgInId but adds no order or paging,
        // so it counts every row that the list would return across all pages.
        String sql = "select " +
            "count(*) " +
            "from " + SCHEMA + "." + TABLE + " f " +
            "left join " + SCHEMA + ".tpkg_in_file_state s on f.state_id = s.id " +
            "where tpkg_id = :tpkgId ";

        log.info(sql);

        SqlParameterSource namedParameters = new MapSqlParameterSource()
            .addValue("tpkgId", tpkgId);

        return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, Integer.class);
    }

    /**
     * Appends the paging clause
     *
     * @param sql
     * @param pageIndex
     * @param pageSize
     */
    private void buildSqlPortion(StringBuilder sql, Integer pageIndex, Integer pageSize) {

        /* pagination */

        if (pageIndex != null) {
            // pageIndex counts from 1. For example, pageIndex 3 and pageSize 20 append " limit 20
            // offset 40". A null pageIndex leaves the query unpaged.
            sql.append(" limit ").append(pageSize).
                append(" offset ").append((pageIndex - 1) * pageSize);
        }
    }
}
