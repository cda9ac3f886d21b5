/*
 * Reads and writes rows of the uncl_nsi.nsi table through Spring JDBC, mapping result rows onto
 * Nsi by matching column names to bean properties. Rows that share an ouid are treated as versions
 * of one entry, and the row with the highest id counts as the current one: findByOuid and the
 * search both pick it with a max(id) subquery. The search first collects matching ouids with a
 * filter assembled from whichever arguments are present. It then runs two more queries per ouid,
 * one for the current row and one for the rest as history, and converts both to NsiDto through
 * ModelMapper. Inserts go through a SimpleJdbcInsert that lets the database generate id, while
 * updates and deletes use named-parameter statements and return affected row counts.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.Nsi;
import ru.ixravik.uc.uccontainer.model.dto.NsiDto;
import ru.ixravik.uc.uccontainer.utils.Schema;

@Repository
public class NsiRepoJdbc implements NsiRepo {

    private static final Logger log = LoggerFactory.getLogger(NsiRepoJdbc.class);
    private ModelMapper modelMapper;
    private JdbcTemplate jdbcTemplate;
    /**
     * Built once in the constructor and used only by insert, which fills every column except the
     * generated id.
     */
    private SimpleJdbcInsert simpleJdbcInsert;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    public NsiRepoJdbc(DataSource dataSource,
                       JdbcTemplate jdbcTemplate,
                       ModelMapper modelMapper,
                       NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        // The insert helper is built from the raw DataSource rather than the injected templates;
        // it reads table metadata for the schema named by Schema.UNCL_NSI and reports the
        // generated id column back.
        this.simpleJdbcInsert = new SimpleJdbcInsert(dataSource)
                .withSchemaName(Schema.UNCL_NSI.toString())
                .withTableName("nsi")
                .usingGeneratedKeyColumns("id");
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.modelMapper = modelMapper;
    }

    @Override
    public Nsi findById(Long id) {
        // queryForObject throws EmptyResultDataAccessException when no row matches; the catch
        // turns that into a null return, so callers must check for null instead of catching.
        try {
            String sql = "SELECT * FROM uncl_nsi.nsi WHERE id = :id";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(Nsi.class));
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }

    }

    @Override
    public Nsi findByOuid(Integer ouid) {
        try {
            // When no row has this ouid, max(id) yields NULL, "id = NULL" matches nothing, and the
            // empty result becomes null through the catch below; with ids 3, 5 and 9 for the ouid,
            // the row with id 9 is returned.
            String sql = "SELECT * FROM uncl_nsi.nsi WHERE id = (select max(id) " +
                    "from uncl_nsi.nsi WHERE ouid = :ouid)";
            SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("ouid", ouid);
            return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(Nsi.class));
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }


    @Override
    public List<NsiDto> findAllSearch(String nameRus, Date dateStart, String reportForm, Date dateSchema, String readOnly, String historicity, String[] categories) {
        StringBuilder sql = new StringBuilder(200);
        // The constant "1=1" lets every optional filter begin with " and " without tracking
        // whether it is the first condition.
        sql.append("select distinct ouid from uncl_nsi.nsi where 1=1 ");

        // add query parameters
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        // Spring's isEmpty(Object) is true only for null or the empty string, so for the Date and
        // array arguments it acts as a plain null check.
        if (!StringUtils.isEmpty(nameRus)) {
            sql.append(" and lower(name_rus) like lower(:nameRus) ");
            // The value is wrapped in % on both sides and both sides are lower-cased, giving a
            // case-insensitive substring match; any % or _ typed by the caller also acts as a
            // wildcard.
            mapSqlParameterSource.addValue("nameRus", "%" + nameRus + "%", Types.VARCHAR);
        }
        if (!StringUtils.isEmpty(dateStart)) {
            sql.append(" and date_start = :dateStart ");
            mapSqlParameterSource.addValue("dateStart", dateStart, Types.DATE);
        }
        if (!StringUtils.isEmpty(reportForm)) {
            sql.append(" and report_form = :reportForm ");
            mapSqlParameterSource.addValue("reportForm", reportForm, Types.VARCHAR);
        }
        if (!StringUtils.isEmpty(dateSchema)) {
            sql.append(" and date_schema = :dateSchema ");
            mapSqlParameterSource.addValue("dateSchema", dateSchema, Types.DATE);
        }
        if (!StringUtils.isEmpty(readOnly)) {
            sql.append(" and read_only = :readOnly ");
            // The string argument is bound with the BOOLEAN SQL type, leaving the conversion of
            // its text to the JDBC driver.
            mapSqlParameterSource.addValue("readOnly", readOnly, Types.BOOLEAN);
        }
        if (!StringUtils.isEmpty(historicity)) {
            sql.append(" and historicity = :historicity ");
            mapSqlParameterSource.addValue("historicity", historicity, Types.BOOLEAN);
        }
        // The length check keeps an empty array from producing "in ()"; a non-empty list is
        // expanded by NamedParameterJdbcTemplate into one placeholder per element.
        if (!StringUtils.isEmpty(categories) && categories.length > 0) {
            List<String> categoryList = Arrays.asList(categories);
            sql.append(" and category in (:categories) ");
            mapSqlParameterSource.addValue("categories", categoryList);
        }

      log.debug("SQL QUERY: " + sql.toString());
        // Each returned row carries only ouid, so every other field of these Nsi objects stays
        // unset and is used only to drive the loop below.
        List<Nsi> nsis = namedParameterJdbcTemplate.query(sql.toString(), mapSqlParameterSource, BeanPropertyRowMapper.newInstance(Nsi.class));
        // for each found ouid: latest version plus its earlier versions as history
        List<NsiDto> mainInfos = new ArrayList<>();
        // Each iteration issues two more queries, so a search matching N ouids costs 1 + 2N round
        // trips; with ids 3, 5 and 9 under one ouid, the DTO is built from id 9 and its history
        // holds ids 3 and 5.
        for (int i = 0; i < nsis.size(); i++) {
            Nsi nsi = nsis.get(i);
            NsiDto nsiDto = convertNsiToDto(selectMainItem(nsi.getOuid()));
            nsiDto.setHistory(convertNsiListToDtoList(selectPreviousVersions(nsiDto.getOuid())));
            mainInfos.add(nsiDto);
        }
        return mainInfos;
    }


    @Override
    public List<Nsi> findAll() {
        String sql = "SELECT * FROM uncl_nsi.nsi";
        return namedParameterJdbcTemplate.query(sql, BeanPropertyRowMapper.newInstance(Nsi.class));
    }

    @Override
    public List<Nsi> findByOuidAndDateSchema(Integer ouid, LocalDate dateSchema) {
        String sql = "SELECT * FROM uncl_nsi.nsi WHERE ouid=:ouid and date_schema=:dateSchema";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("ouid", ouid, Types.INTEGER);
        mapSqlParameterSource.addValue("dateSchema", dateSchema, Types.DATE);
        return namedParameterJdbcTemplate.query(sql, mapSqlParameterSource, BeanPropertyRowMapper.newInstance(Nsi.class));
    }

    @Override
    public List<Nsi> findByOuidAndDateSchemaAndDateStartGreatThan(Integer ouid, LocalDate dateSchema, LocalDate dateStart) {
        // The comparison is strict, so a row whose date_start equals the argument is not returned;
        // the LessThan variant below mirrors this with "<".
        String sql = "SELECT * FROM uncl_nsi.nsi WHERE ouid=:ouid and date_schema=:dateSchema and date_start>:dateStart";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("ouid", ouid, Types.INTEGER);
        mapSqlParameterSource.addValue("dateSchema", dateSchema, Types.DATE);
        mapSqlParameterSource.addValue("dateStart", dateStart, Types.DATE);
        return namedParameterJdbcTemplate.query(sql, mapSqlParameterSource, BeanPropertyRowMapper.newInstance(Nsi.class));
    }

    @Override
    public List<Nsi> findByOuidAndDateSchemaAndDateStartLessThan(Integer ouid, LocalDate dateSchema, LocalDate dateStart) {
        String sql = "SELECT * FROM uncl_nsi.nsi WHERE ouid=:ouid and date_schema=:dateSchema and date_start<:dateStart";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("ouid", ouid, Types.INTEGER);
        mapSqlParameterSource.addValue("dateSchema", dateSchema, Types.DATE);
        mapSqlParameterSource.addValue("dateStart", dateStart, Types.DATE);
        return namedParameterJdbcTemplate.query(sql, mapSqlParameterSource, BeanPropertyRowMapper.newInstance(Nsi.class));
    }

    @Override
    public Long insert(Nsi nsi) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("alias", nsi.getAlias());
        parameters.put("category", nsi.getCategory());
        parameters.put("date_schema", nsi.getDateSchema());
        parameters.put("date_start", nsi.getDateStart());
        parameters.put("description", nsi.getDescription());
        parameters.put("historicity", nsi.getHistoricity());
        parameters.put("name_rus", nsi.getNameRus());
        parameters.put("ouid", nsi.getOuid());
        parameters.put("read_only", nsi.getReadOnly());
        parameters.put("tbl_name", nsi.getTblName());
        parameters.put("version", nsi.getVersion());
        parameters.put("complects", nsi.getComplects());
        parameters.put("zip_name", nsi.getZipName());
        parameters.put("date_release", nsi.getDateRelease());

        // executeAndReturnKey returns the database-generated id, which callers can use with
        // findById.
        return simpleJdbcInsert.executeAndReturnKey(parameters).longValue();
    }

    @Override
    public int update(Nsi nsi) {
        // Placeholders use bean property names, which BeanPropertySqlParameterSource resolves
        // through Nsi getters; the returned count is 0 when no row has the given id.
        String sqlUpdate = "update uncl_nsi.nsi set ouid=:ouid, name_rus=:nameRus, tbl_name=:tblName, version=:version, date_start=:dateStart, date_schema=:dateSchema, description=:description, read_only=:readOnly, historicity=:historicity, alias=:alias, category=:category, complects=:complects, zip_name=:zipName, date_release=:dateRelease where id=:id";
        SqlParameterSource namedParameters = new BeanPropertySqlParameterSource(nsi);
        return namedParameterJdbcTemplate.update(sqlUpdate, namedParameters);
    }

    @Override
    public int deleteById(Long id) {
        String deleteQuery = "delete from uncl_nsi.nsi where id = :id";
        SqlParameterSource namedParameters = new MapSqlParameterSource("id", id);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteByOuid(Integer ouid) {
        // Removes every version sharing the ouid at once and returns how many rows went.
        String deleteQuery = "delete from uncl_nsi.nsi where ouid = :ouid";
        SqlParameterSource namedParameters = new MapSqlParameterSource("ouid", ouid);
        return namedParameterJdbcTemplate.update(deleteQuery, namedParameters);
    }

    @Override
    public int deleteAllByIds(Collection<Long> ids) {
        // An empty collection would render "in ()", so it short-circuits to 0; a null collection
        // fails here on isEmpty.
        if (!ids.isEmpty()) {
            String sql = "delete from uncl_nsi.nsi where id in (:ids)";
            return namedParameterJdbcTemplate.update(sql, Collections.singletonMap("ids", ids));
        }
        return 0;
    }


    @Override
    public List<String> getExistingSprCategories() {
        String sql = "Select distinct(category) From uncl_nsi.nsi";
        // Each row holds a single distinct category read from column 1; a NULL category in the
        // table shows up as a null element.
        return jdbcTemplate.query(sql, ((rs, rowNum) -> rs.getString(1)));
    }

    private NsiDto convertNsiToDto(Nsi nsi) {
        return modelMapper.map(nsi, NsiDto.class);
    }

    /**
     * Output order follows the input list, one DTO per row.
     */
    private List<NsiDto> convertNsiListToDtoList(List<Nsi> nsis) {
        List<NsiDto> listDto = new ArrayList<>();
        for (int i = 0; i < nsis.size(); i++) {
            listDto.add(modelMapper.map(nsis.get(i), NsiDto.class));
        }
        return listDto;
    }

    private Nsi selectMainItem(Integer ouid) {
        // Unlike findByOuid, a missing ouid is not caught here; the search only calls it with
        // ouids it has just read from the table.
        String sql = "SELECT * FROM uncl_nsi.nsi where id = (select max(id) from uncl_nsi.nsi where ouid=:ouid)";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("ouid", ouid);
        return namedParameterJdbcTemplate.queryForObject(sql, namedParameters, BeanPropertyRowMapper.newInstance(Nsi.class));
    }

    private List<Nsi> selectPreviousVersions(Integer ouid) {
        // Returns every row of the ouid except the one with the highest id, so an ouid with a
        // single row yields an empty history.
        String sql = "select * from uncl_nsi.nsi where ouid=:ouid and id not in (select max(id) from uncl_nsi.nsi where ouid=:ouid)";
        SqlParameterSource namedParameters = new MapSqlParameterSource().addValue("ouid", ouid);
        return namedParameterJdbcTemplate.query(sql, namedParameters, BeanPropertyRowMapper.newInstance(Nsi.class));
    }
}
