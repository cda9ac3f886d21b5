/*
 * Builds and runs SQL over the outgoing transport package tables for UI lists, counts,
 * single-package lookups and filter value lists, and maps the rows into TpkgOutDto. Most queries
 * have one shape: a WITH clause whose msgs and signed parts count files and signed signatures per
 * package, and a tpout part that is left open so the caller can append conditions, close it with
 * ')' and then select from it. TpkgOutDtoRowMapper reads that select by column position, so every
 * query that uses it must keep the same column order. Role-based visibility depends on settings
 * and on the current user; when it applies, a :uid parameter is bound, and the signonly part marks
 * packages the user can only sign.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.DispatchMethod;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrc;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.dto.TpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.report.PCRouteDTO;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.jdbc.JdbcUtils;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

/**
 * Implementation of {@link TpkgOutUiRepo}
 */
@Service
public class TpkgOutUiRepoImpl implements TpkgOutUiRepo
{
	/**
	 * Used only at trace level, to log the generated SQL and the elapsed milliseconds.
	 */
	private static final Logger log = LoggerFactory.getLogger(TpkgOutUiRepoImpl.class);

	/**
	 * Shared select for findByParams, findByParamsCount, getById and findForSignOnly. msgs counts
	 * tpkg_out_file rows per package, and signed counts tpkg_out_sign rows whose is_signed is
	 * non-zero. The tpout part opens '(' and never closes it, so a caller must append a where
	 * clause, then ')', then an outer select. The 33 columns are read by position in
	 * TpkgOutDtoRowMapper. need_sign is 0 when TYPE_ID is 1, otherwise 1 when STATE_ID is 5,
	 * otherwise 0. accessForSignOnly is the constant 0 here.
	 */
	private final String sql =
			"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
					"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
					"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
					"        tp.type_id, t.code t_code, t.name as packageType, \n" +
					"        tp.src_id, src.code src_code, src.name reportSource, \n" +
					"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
					"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
					"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
					"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
					"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
					"        tp.sign_option_id, \n" +
					"        msgs.partCount, \n" +
					"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
					"     signed.countSigned, 0 as accessForSignOnly, \n" +
					"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
					"    from uncl_core.tpkg_out tp " +
					"left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
					"    left join msgs on tp.id = msgs.tpkg_id \n" +
					"    left join signed on tp.id = signed.tpkg_out_id \n" +
					"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
					"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
					"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
					"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
					"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
					"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n";

	/**
	 * Same select as sql, plus a signonly part: distinct packages where the user matched by :uid
	 * (compared case-insensitively) is a signer but has no tpkg_out_access row. accessForSignOnly
	 * is 1 for those packages and NULL otherwise. It also leaves the tpout part open, and any
	 * caller must bind :uid.
	 */
	private final String sqlSignOnly =
			"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
					"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
					"signonly as (select distinct tpout.id from uncl_core.tpkg_out tpout, uncl_core.tpkg_out_sign tpos,  uncl_core.tpkg_out_sign_user tosu, uncl_core.users u \n" +
					"  where tpos.tpkg_out_id=tpout.id and tosu.tpkg_out_sign_id=tpos.id and tosu.usr_id=u.id and lower(u.userid)=:uid \n" +
					"        and not exists (select toa.id from uncl_core.tpkg_out_access toa where toa.tpkg_out_id=tpout.id and toa.usr_id=u.id)), \n" +
					"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
					"        tp.type_id, t.code t_code, t.name as packageType, \n" +
					"        tp.src_id, src.code src_code, src.name reportSource, \n" +
					"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
					"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
					"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
					"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
					"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
					"        tp.sign_option_id, \n" +
					"        msgs.partCount, \n" +
					"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
					"     signed.countSigned, \n" +
					"       CASE\n           WHEN signonly.id = tp.id THEN 1 \n       END accessForSignOnly, \n" +
					"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
					"    from uncl_core.tpkg_out tp left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
					"    left join msgs on tp.id = msgs.tpkg_id \n" +
					"    left join signed on tp.id = signed.tpkg_out_id \n" +
					"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
					"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
					"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
					"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
					"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
					"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n" +
					"    left join signonly on signonly.id = tp.id ";

	// Шаблон для выполнения запросов (spring jdbc)
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * In this class it is read only in isNeedFilterByUserRole, to find out whether access checking
	 * is switched on.
	 */
	private final AppSettingsService appSettingsService;
	/**
	 * Supplies the admin check used in isNeedFilterByUserRole and the current UID bound as :uid.
	 */
	private final DeltaSecurityService deltaSecurityService;

	/**
	 * Конструктор
	 *
	 * @param namedParameterJdbcTemplate Шаблон для выполнения запросов (spring jdbc)
	 */
	@Autowired
	public TpkgOutUiRepoImpl(final NamedParameterJdbcTemplate namedParameterJdbcTemplate, final AppSettingsService appSettingsService, final DeltaSecurityService deltaSecurityService)
	{
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
		this.appSettingsService = appSettingsService;
		this.deltaSecurityService = deltaSecurityService;
	}

	/**
	 * Lists non-archived packages, newest first, with optional filters and optional 1-based
	 * paging. A null or empty filter argument is handled as described in addFilter and addFilters.
	 */
	@Override
	public List<TpkgOutDto> findByParams(final Long tpkgOutAccessUserId, final String name, final String[] plugins, final LocalDateTime dateCreate, final String[] packageTypes, final String[] states,
			final Integer pageSize, final Integer pageIndex)
	{
		// archived=0 inside the tpout part excludes rows whose archived is NULL as well as
		// archived ones.
		final StringBuffer stbSql = new StringBuffer(400).append(this.sql).append(" where tp.archived=0 ");
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// The filters refer to the aliases tp, t and s, which exist only inside the tpout part, so
		// they must be appended before the ')' on the next statement closes it.
		addFilter(tpkgOutAccessUserId, name, plugins, dateCreate, packageTypes, states, stbSql, parameters);

		// Sorting is applied to the outer select through the alias dateCreate, because the inner
		// part has no order.
		stbSql.append(") select * from tpout \n")
				.append(" order by tpout.dateCreate desc \n ");

		// Paging has to come after the order by; otherwise the offset would pick rows from an
		// unsorted result.
		buildSqlPortion(stbSql, pageIndex, pageSize);

		log.trace(stbSql.toString());
		// A new mapper instance is created for each query call.
		final List<TpkgOutDto> tpkgOuts = this.namedParameterJdbcTemplate.query(stbSql.toString(), parameters, new TpkgOutUiRepoImpl.TpkgOutDtoRowMapper());
		log.trace("before return");
		return tpkgOuts;
	}

	/**
	 * Appends the access and file-name conditions and then delegates the remaining filters. Every
	 * condition starts with ' and ', so the buffer must already end inside a where clause.
	 */
	private void addFilter(final Long tpkgOutAccessUserId, final String name, final String[] plugins, final LocalDateTime dateCreate, final String[] packageTypes, final String[] states,
			final StringBuffer stbSql, final MapSqlParameterSource parameters)
	{
		// Restricts the result by a numeric user id through tpkg_out_access. This is separate from
		// the login-based role filter further down.
		if (tpkgOutAccessUserId != null)
		{
			stbSql.append(" and exists (select toa.id from uncl_core.tpkg_out_access toa where tpkg_out_id=tp.id and usr_id=:userId) \n");
			parameters.addValue("userId", tpkgOutAccessUserId, Types.BIGINT);
		}

		// Blank or whitespace-only names add no condition.
		if (StringUtils.hasText(name))
		{
			stbSql.append(" and lower(tp.file_name) like lower(:file_name) ");
			// The name is wrapped for a substring match, and both sides are lower-cased. For
			// example, "Rep" becomes "%Rep%" and matches "q_report.xml". The characters % and _
			// typed by the user keep their LIKE meaning.
			parameters.addValue("file_name", "%" + name + "%", Types.VARCHAR);
		}

		addFilters(plugins, dateCreate, packageTypes, states, stbSql, parameters);
	}

	/**
	 * Appends PostgreSQL-style limit/offset for a 1-based page. pageSize must be set whenever
	 * pageIndex is. With pageIndex 3 and pageSize 20, it appends "limit 20 offset 40". A null
	 * pageIndex leaves the query unpaged.
	 */
	private void buildSqlPortion(final StringBuffer sql, final Integer pageIndex, final Integer pageSize)
	{
		if (pageIndex != null)
		{
			sql.append(" limit ").append(pageSize)
					.append(" offset ").append(((pageIndex - 1) * pageSize));
		}
	}

	/**
	 * Counts the rows of findByParams: the same select, archived filter, access filter and filters.
	 */
	@Override
	public Integer findByParamsCount(final Long tpkgOutAccessUserId, final String name, final String[] plugins, final LocalDateTime dateCreate, final String[] packageTypes, final String[] states)
	{
		final StringBuffer stbSql = new StringBuffer(400).append(this.sql).append(" where tp.archived=0 ");
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		addFilter(tpkgOutAccessUserId, name, plugins, dateCreate, packageTypes, states, stbSql, parameters);

		// Counts rows of the same tpout part. No order or paging is added, so the count covers
		// every matching row.
		stbSql.append(") select count(*) from tpout \n");

		log.trace(stbSql.toString());

		// A count(*) query always returns exactly one row, so queryForObject has a single value to
		// convert.
		return this.namedParameterJdbcTemplate.queryForObject(stbSql.toString(), parameters, Integer.class);
	}

	/**
	 * Each argument left null adds no condition. An empty array does not mean "no filter": it
	 * selects packages whose value is empty or missing.
	 */
	private void addFilters(final String[] plugins, final LocalDateTime dateCreate, final String[] packageTypes, final String[] states, final StringBuffer stbSql, final MapSqlParameterSource parameters)
	{
		boolean empty;
		// The plugin list counts as empty when it has no elements or when its first element is an
		// empty string; later elements are not checked. For example, {""} or {"", "x"} select
		// packages without a plugin, while {"a","b"} selects plugin_id in ('a','b').
		if (plugins != null)
		{
			empty = (plugins.length == 0) || (plugins[0].isEmpty());
			if (empty)
			{
				stbSql.append(" and (tp.plugin_id = '' or tp.plugin_id is null)");
			}
			else
			{
				stbSql.append(" and tp.plugin_id in (:plugins) ");
				parameters.addValue("plugins", Arrays.asList(plugins));
			}
		}

		// Only the calendar date is compared. The time part of the argument is dropped, and
		// date_create is cast to a date, so 15:30 matches any package created on that day.
		if (dateCreate != null)
		{
			stbSql.append(" and tp.date_create::date = :dateCreate ");
			parameters.addValue("dateCreate", dateCreate.toLocalDate(), Types.DATE);
		}

		// An empty array keeps only packages with an empty type code, or with no matching
		// tpkg_out_type row because of the left join.
		if (packageTypes != null)
		{
			empty = (packageTypes.length == 0);
			if (empty)
			{
				stbSql.append(" and (t.code = '' or t.code is null)");
			}
			else
			{
				stbSql.append(" and t.code in (:packageTypes)");
				parameters.addValue("packageTypes", Arrays.asList(packageTypes));
			}
		}

		// An empty array keeps only packages with an empty state code, or with no matching
		// tpkg_out_state row.
		if (states != null)
		{
			empty = (states.length == 0);
			if (empty)
			{
				stbSql.append(" and (s.code = '' or s.code is null)");
			}
			else
			{
				stbSql.append(" and s.code in (:states)");
				parameters.addValue("states", Arrays.asList(states));
			}
		}
	}

	/**
	 * Fetches one package by id, with no archive or access condition.
	 */
	@Override
	public TpkgOutDto getById(final Integer tpkgId)
	{
		final MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("id", tpkgId);
		// The appended text supplies the where clause, the ')' that closes the tpout part, and the
		// outer select in one string.
		final List<TpkgOutDto> tpkgOuts = this.namedParameterJdbcTemplate.query(this.sql + " where tp.id = :id ) select * from tpout ", parameters, new TpkgOutUiRepoImpl.TpkgOutDtoRowMapper());
		// Returns the first mapped row, or null when nothing matched.
		return !tpkgOuts.isEmpty() ? tpkgOuts.get(0) : null;
	}

	/**
	 * Lists every package where the given user id appears among the signers, archived or not,
	 * newest first and without paging.
	 */
	@Override
	public List<TpkgOutDto> findForSignOnly(final Long signAccessUserId)
	{
		// Пакеты, в подписантах которых указан пользователь
		final StringBuilder stbSql = new StringBuilder(400).append(this.sql).append(" where 1 = 1 ");
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// Bound before the condition is appended; only the parameter name ties the two together.
		parameters.addValue("userId", signAccessUserId, Types.BIGINT);

		// The exists clause joins sign rows to their sign-user rows, so any sign slot assigned to
		// the user qualifies the package.
		stbSql.append(" and exists (select tosu.id from uncl_core.tpkg_out_sign tos, uncl_core.tpkg_out_sign_user tosu where tos.tpkg_out_id=tp.id and tosu.tpkg_out_sign_id=tos.id and tosu.usr_id=:userId ) \n");

		stbSql.append(") select * from tpout \n")
				.append(" order by tpout.dateCreate desc ");


		log.trace(stbSql.toString());
		final List<TpkgOutDto> tpkgOuts = this.namedParameterJdbcTemplate.query(stbSql.toString(), parameters, new TpkgOutUiRepoImpl.TpkgOutDtoRowMapper());

		log.trace("before return");
		return tpkgOuts;
	}

	/**
	 * Used for getting list of {@link TpkgOutDto} - maps row of SQL request into {@link TpkgOutDto} model
	 */
	static class TpkgOutDtoRowMapper implements RowMapper<TpkgOutDto>
	{
		Map<Integer, List<TpkgOutSign>> signMap = new HashMap<>();

		/**
		 * Every column is read by its 1-based position in the tpout select, so adding, removing or
		 * reordering columns there shifts the indexes used here.
		 */
		@Override
		public TpkgOutDto mapRow(final ResultSet rs, final int i) throws SQLException
		{
			final TpkgOutDto tpkgOutDto = new TpkgOutDto();
			tpkgOutDto.setId(rs.getInt(1));
			// The lookup object is built only when its code column is non-null, which is how a
			// missing row from the left join shows up. The id, however, comes from the package's
			// own foreign key column. The same rule applies to type, source and state below.
			tpkgOutDto.setDispatchMethod(rs.getString(3) != null ? new DispatchMethod(rs.getInt(2), rs.getString(3), rs.getString(4)) : null);
			tpkgOutDto.setPackageType(rs.getString(6) != null ? new TpkgOutType(rs.getInt(5), rs.getString(6), rs.getString(7)) : null);
			tpkgOutDto.setReportSource(rs.getString(9) != null ? new TpkgOutSrc(rs.getInt(8), rs.getString(9), rs.getString(10)) : null);
			tpkgOutDto.setOutboxTransportPackageStatus(rs.getString(12) != null ? new TpkgOutState(rs.getInt(11), rs.getString(12), rs.getString(13)) : null);
			// Column 14 (plugin_id) is skipped; only the version and the plugin's Russian name are
			// mapped.
			tpkgOutDto.setPluginVersion(rs.getString(15));
			tpkgOutDto.setPluginNameRus(rs.getString(16));
			tpkgOutDto.setFileName(rs.getString(17));
			tpkgOutDto.setGuid(rs.getString(18));
			// A NULL timestamp becomes a null LocalDateTime instead of throwing.
			tpkgOutDto.setDateCreate(rs.getTimestamp(19) != null ? rs.getTimestamp(19).toLocalDateTime() : null);
			tpkgOutDto.setDateSend(rs.getTimestamp(20) != null ? rs.getTimestamp(20).toLocalDateTime() : null);
			tpkgOutDto.setMsgSubject(rs.getString(21));
			// A route is built only when both the pc_routes name (22) and the package's own route
			// code (23) are present. A route code with no matching pc_routes row therefore gives
			// null.
			tpkgOutDto.setPcRoute((rs.getString(22) != null && rs.getString(23) != null) ? new PCRouteDTO(rs.getString(22), rs.getString(23)) : null);
			tpkgOutDto.setPcRouteAuto((rs.getString(24) != null && rs.getString(25) != null) ? new PCRouteDTO(rs.getString(24), rs.getString(25)) : null);
			// getLong returns 0 for SQL NULL, so a package without a sign option gets 0.
			tpkgOutDto.setSignOptionId(rs.getLong(26));
			// When msgs has no row for the package, partCount is NULL and getInt turns it into 0;
			// countSigned below behaves the same way.
			tpkgOutDto.setPartCount(rs.getInt(27));
			// need_sign is computed as 1 or 0 in SQL, so only 1 maps to true.
			tpkgOutDto.setSignatureRequired(rs.getInt(28) == 1);
			tpkgOutDto.setCountSigned(rs.getInt(29));
			// NULL (not only sign-only) and the constant 0 from the unfiltered select both give
			// false.
			tpkgOutDto.setAccessForSignOnly((rs.getInt(30) == 1));
			// Only an archived value of exactly 1 counts as archived; NULL gives false.
			tpkgOutDto.setArchived((rs.getInt(31) == 1));
			tpkgOutDto.setDateArch(rs.getTimestamp(32) != null ? rs.getTimestamp(32).toLocalDateTime() : null);
			tpkgOutDto.setUsrArch(rs.getString(33));

			return tpkgOutDto;
		}
	}

	/**
	 * Role filtering is needed only when access checking is on and the current user lacks the AIB
	 * admin access; otherwise every package is visible.
	 */
	private boolean isNeedFilterByUserRole()
	{
		// Фильтровать данные по ролям, только если включена проверка доступов и нет доступа администратора АИБ
		return this.appSettingsService.isAccessCheckingEnabled()
				&& !this.deltaSecurityService.hasAdminAIBAccess();
	}

	/**
	 * Computes the role decision from the current settings and user, for callers that do not pass
	 * it in.
	 */
	private void addFilterByUserRole(final StringBuilder sbSql, final MapSqlParameterSource parameters)
	{
		this.addFilterByUserRole(sbSql, parameters, this.isNeedFilterByUserRole());
	}

	/**
	 * The decision is passed in so that the caller can use the same value to choose its select.
	 * The signonly variant also needs the :uid bound here.
	 */
	private void addFilterByUserRole(final StringBuilder sbSql, final MapSqlParameterSource parameters, final boolean isNeedFilterByUserRole)
	{
		if (isNeedFilterByUserRole)
		{
			// A package is visible if the user has an access row for it, or if the user is a
			// signer on any of its sign slots. The condition refers to the alias tpout, which is
			// the closed tpout part in the list queries and the table alias in the getDistinct
			// queries.
			sbSql.append(" and (exists (select toa.id from uncl_core.tpkg_out_access toa, uncl_core.users u where tpkg_out_id=tpout.id and usr_id=u.id and lower(u.userid)=:uid) \n" +
							"or exists(select tosu.id from uncl_core.tpkg_out_sign_user tosu, uncl_core.users u, uncl_core.tpkg_out_sign tpos " +
							"where tpos.tpkg_out_id=tpout.id and tpkg_out_sign_id=tpos.id and usr_id=u.id and lower(u.userid)=:uid)) \n");
			// The UID is lower-cased to match lower(u.userid), so the comparison ignores case.
			parameters.addValue("uid", this.deltaSecurityService.getCurrentUID().toLowerCase());
		}
	}

	/**
	 * In the non-archived branch, a NULL archived counts as not archived. findByParams differs
	 * here, because it requires archived=0.
	 */
	private void addFilterArchived(final StringBuilder sbSql, final boolean archived)
	{
		if (archived)
		{
			sbSql.append(" and tpout.archived = 1 \n");
		}
		else
		{
			sbSql.append(" and (tpout.archived = 0 or tpout.archived is null)\n");
		}
	}

	/**
	 * Returns the distinct state names for the archive tab and role visibility passed in, as
	 * values for a UI filter.
	 */
	@Override
	public List<String> getDistinctStateName(final boolean archived, final boolean isNeedFilterByUserRole)
	{
		final String sql =
				"select distinct s.name \n" +
						"from uncl_core.tpkg_out tpout \n" +
						"left join uncl_core.tpkg_out_state s on s.id = tpout.state_id \n";

		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// Packages without a state are excluded, so unlike the other getDistinct lists this one
		// gets no NULL entry from the left join.
		sbSql.append("where tpout.state_id is not null ");
		this.addFilterArchived(sbSql, archived);
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		// The rows hold one column, read as a string.
		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns the distinct dispatch method names. A package without a matching method adds a
	 * single NULL entry, because of the left join and distinct.
	 */
	@Override
	public List<String> getDistinctDispatchMethodName(final boolean archived, final boolean isNeedFilterByUserRole)
	{
		final String sql =
				"select distinct dm.name \n" +
						"from uncl_core.tpkg_out tpout \n" +
						"left join uncl_core.dispatch_method dm on dm.id = tpout.dispatch_method_id \n";
		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// 'where 1=1' lets the archive and role conditions that follow always start with 'and'.
		sbSql.append("where 1=1 ");
		this.addFilterArchived(sbSql, archived);
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns the distinct package type names, with the same NULL behaviour as the dispatch method
	 * list.
	 */
	@Override
	public List<String> getDistinctPackageTypeName(final boolean archived, final boolean isNeedFilterByUserRole)
	{
		final String sql =
				"select distinct t.name \n" +
						"from uncl_core.tpkg_out tpout \n" +
						"left join uncl_core.tpkg_out_type t on t.id = tpout.type_id \n";
		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		sbSql.append("where 1=1 ");
		this.addFilterArchived(sbSql, archived);
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns the distinct route names.
	 */
	@Override
	public List<String> getDistinctPcRouteName(final boolean archived, final boolean isNeedFilterByUserRole)
	{
		final String sql =
				"select distinct r.name \n" +
						"from uncl_core.tpkg_out tpout \n" +
						"left join uncl_core.pc_routes r on r.route_out = tpout.pc_route \n";

		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		sbSql.append("where 1=1 ");
		this.addFilterArchived(sbSql, archived);
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns the distinct Russian plugin names. Packages without a plugin contribute a NULL
	 * entry.
	 */
	@Override
	public List<String> getDistinctPluginNameRus(final boolean archived, final boolean isNeedFilterByUserRole)
	{
		final String sql =
				"select distinct p.plugin_name_rus \n" +
						"from uncl_core.tpkg_out tpout \n" +
						"left join uncl_core.plugin p on p.plugin_id = tpout.plugin_id \n";

		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		sbSql.append("where 1=1 ");
		this.addFilterArchived(sbSql, archived);
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns the distinct file counts per visible non-archived package, as strings. A scalar
	 * count returns 0 rather than NULL, so packages with no files give "0".
	 */
	@Override
	public List<String> getDistinctPartCount()
	{
		final String sql =
				"select distinct (select count(tf.id) tfc from uncl_core.tpkg_out_file tf where tf.tpkg_id = tpout.id) partCount \n" +
						"from uncl_core.tpkg_out tpout \n";
		final StringBuilder sbSql = new StringBuilder(sql);
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// This list is fixed to non-archived packages; it has no archived argument.
		sbSql.append("where tpout.archived = 0 \n");
		// The role decision is taken here from the current settings and user, instead of being
		// passed in by the caller.
		this.addFilterByUserRole(sbSql, parameters);
		return this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, (rs, rowNum) -> rs.getString(1));
	}

	/**
	 * Returns one page of packages for the UI grid, filtered by archive flag, role visibility and
	 * UI parameters. Sorting and paging are delegated to JdbcUtils.
	 */
	@Override
	public List<TpkgOutDto> getTpkgOutDtoList(final Long skip, final Long take, final UiParams uiParams, final boolean archived)
	{
		// The start time is used only for the trace timings below.
		final long startAt = System.currentTimeMillis();
		final StringBuilder sbSql = new StringBuilder();

		// Computed once and reused, so that the choice of select with or without signonly and the
		// binding of :uid in addFilterByUserRole cannot disagree.
		final boolean isNeedFilterByUserRole = this.isNeedFilterByUserRole();
		if (isNeedFilterByUserRole)
		{
			// The role-filtered select carries the signonly part, which needs :uid; it is bound
			// later by addFilterByUserRole under the same flag.
			sbSql.append(
					"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
							"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
							"signonly as (select distinct tpout.id from uncl_core.tpkg_out tpout, uncl_core.tpkg_out_sign tpos,  uncl_core.tpkg_out_sign_user tosu, uncl_core.users u \n" +
							"  where tpos.tpkg_out_id=tpout.id and tosu.tpkg_out_sign_id=tpos.id and tosu.usr_id=u.id and lower(u.userid)=:uid \n" +
							"        and not exists (select toa.id from uncl_core.tpkg_out_access toa where toa.tpkg_out_id=tpout.id and toa.usr_id=u.id)), \n" +
							"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
							"        tp.type_id, t.code t_code, t.name as packageType, \n" +
							"        tp.src_id, src.code src_code, src.name reportSource, \n" +
							"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
							"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
							"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
							"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
							"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
							"        tp.sign_option_id, \n" +
							"        msgs.partCount, \n" +
							"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
							"     signed.countSigned, \n" +
							"       CASE\n           WHEN signonly.id = tp.id THEN 1 \n       END accessForSignOnly, \n" +
							"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
							"    from uncl_core.tpkg_out tp left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
							"    left join msgs on tp.id = msgs.tpkg_id \n" +
							"    left join signed on tp.id = signed.tpkg_out_id \n" +
							"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
							"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
							"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
							"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
							"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
							"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n" +
							"    left join signonly on signonly.id = tp.id ");
		}
		else
		{
			// Without role filtering, no :uid is bound, so this select must not refer to it;
			// accessForSignOnly is the constant 0.
			sbSql.append(
					"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
							"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
							"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
							"        tp.type_id, t.code t_code, t.name as packageType, \n" +
							"        tp.src_id, src.code src_code, src.name reportSource, \n" +
							"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
							"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
							"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
							"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
							"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
							"        tp.sign_option_id, \n" +
							"        msgs.partCount, \n" +
							"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
							"     signed.countSigned, 0 as accessForSignOnly, \n" +
							"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
							"    from uncl_core.tpkg_out tp left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
							"    left join msgs on tp.id = msgs.tpkg_id \n" +
							"    left join signed on tp.id = signed.tpkg_out_id \n" +
							"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
							"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
							"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
							"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
							"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
							"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n");
		}

		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// Here the tpout part is closed with no inner where clause, so every following condition
		// runs on the outer select and uses tpout column names.
		sbSql.append(") select * from tpout \n");

		// Наш собранный sql содержит условие 1=1, дабы все последующие условия добавлялись через and.
		sbSql.append("where 1=1 ");

		// Добавляем фильтр по признаку архивности пакета
		this.addFilterArchived(sbSql, archived);

		// Если включена проверка доступов и пользователь не относится к администраторам АИБ,
		// то оставляем только пакеты, к которым у пользователя есть доступ или которые он подписывает.
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		// Logs the elapsed time of the SQL assembly steps so far.
		log.trace("getTpkgOutDtoList after addFilterByUserRole time: {}ms", System.currentTimeMillis() - startAt);

		// Добавляем фильтры из параметров UI
		JdbcUtils.addFilter(sbSql, parameters, uiParams);

		// Добавляем порядок для сортировки
		JdbcUtils.addOrder(sbSql, uiParams);
		// Добавляем нумерацию страниц
		JdbcUtils.addFetch(sbSql, parameters, skip, take);

		log.trace("getTpkgOutDtoList sql:{}", sbSql);
		// Runs the assembled query with skip and take already written into the SQL and parameters
		// by JdbcUtils.addFetch.
		final List<TpkgOutDto> list = this.namedParameterJdbcTemplate.query(sbSql.toString(), parameters, new TpkgOutUiRepoImpl.TpkgOutDtoRowMapper());
		log.trace("getTpkgOutDtoList time:{}ms", (System.currentTimeMillis() - startAt));

		return list;
	}

	/**
	 * Counts the rows that getTpkgOutDtoList would return across all pages. It builds the same
	 * select and the same conditions, without ordering or paging.
	 */
	@Override
	public Number getCountTpkgOutDto(final UiParams uiParams, final boolean archived)
	{
		final long startAt = System.currentTimeMillis();
		final StringBuilder sbSql = new StringBuilder();

		// As in getTpkgOutDtoList, one decision drives both the select variant and the :uid
		// binding.
		final boolean isNeedFilterByUserRole = this.isNeedFilterByUserRole();
		if (isNeedFilterByUserRole)
		{
			sbSql.append(
					"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
							"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
							"signonly as (select distinct tpout.id from uncl_core.tpkg_out tpout, uncl_core.tpkg_out_sign tpos,  uncl_core.tpkg_out_sign_user tosu, uncl_core.users u \n" +
							"  where tpos.tpkg_out_id=tpout.id and tosu.tpkg_out_sign_id=tpos.id and tosu.usr_id=u.id and lower(u.userid)=:uid \n" +
							"        and not exists (select toa.id from uncl_core.tpkg_out_access toa where toa.tpkg_out_id=tpout.id and toa.usr_id=u.id)), \n" +
							"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
							"        tp.type_id, t.code t_code, t.name as packageType, \n" +
							"        tp.src_id, src.code src_code, src.name reportSource, \n" +
							"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
							"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
							"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
							"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
							"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
							"        tp.sign_option_id, \n" +
							"        msgs.partCount, \n" +
							"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
							"     signed.countSigned, \n" +
							"       CASE\n           WHEN signonly.id = tp.id THEN 1 \n       END accessForSignOnly, \n" +
							"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
							"    from uncl_core.tpkg_out tp left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
							"    left join msgs on tp.id = msgs.tpkg_id \n" +
							"    left join signed on tp.id = signed.tpkg_out_id \n" +
							"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
							"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
							"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
							"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
							"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
							"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n" +
							"    left join signonly on signonly.id = tp.id ");
		}
		else
		{
			sbSql.append(
					"with msgs as (select tf.tpkg_id, count(tf.id) partCount from uncl_core.tpkg_out_file tf group by tf.tpkg_id), \n" +
							"signed as (select ts.tpkg_out_id, count(ts.id) countSigned from uncl_core.tpkg_out_sign ts where is_signed<>0 group by ts.tpkg_out_id), \n" +
							"tpout as (select tp.id, tp.dispatch_method_id, d.code d_code, d.name as dispatchMethod, \n" +
							"        tp.type_id, t.code t_code, t.name as packageType, \n" +
							"        tp.src_id, src.code src_code, src.name reportSource, \n" +
							"        tp.state_id, s.code, s.name as outboxTransportPackageStatus, \n" +
							"        tp.plugin_id, tp.plugin_ver as pluginVersion, p.plugin_name_rus as pluginNameRus, \n" +
							"        tp.file_name as fileName, tp.guid_tpkg as guid, \n" +
							"        tp.date_create as dateCreate, tp.date_send as dateSend, tp.msg_subject as msgSubject, \n" +
							"        pr.name as pcRoute, tp.pc_route, pra.name as pcRouteAuto, tp.pc_route_auto, " +
							"        tp.sign_option_id, \n" +
							"        msgs.partCount, \n" +
							"        CASE\n           WHEN tp.TYPE_ID = 1 THEN 0 \n           WHEN tp.STATE_ID = 5 THEN 1 ELSE 0 \n        END need_sign, \n" +
							"     signed.countSigned, 0 as accessForSignOnly, \n" +
							"       tp.archived, tp.date_arch as dateArch, tp.usr_arch as usrArch \n" +
							"    from uncl_core.tpkg_out tp left join uncl_core.plugin p on tp.plugin_id = p.plugin_id \n" +
							"    left join msgs on tp.id = msgs.tpkg_id \n" +
							"    left join signed on tp.id = signed.tpkg_out_id \n" +
							"    left join uncl_core.tpkg_out_state s on tp.state_id = s.id \n" +
							"    left join uncl_core.tpkg_out_type t on tp.type_id = t.id \n" +
							"    left join uncl_core.tpkg_out_src src on tp.src_id = src.id \n" +
							"    left join uncl_core.dispatch_method d on tp.dispatch_method_id = d.id \n" +
							"    left join uncl_core.pc_routes pr on pr.route_out = tp.pc_route and pr.tpkg_task_id=tp.task_id \n" +
							"    left join uncl_core.pc_routes pra on pra.route_out = tp.pc_route_auto and pra.tpkg_task_id=tp.task_id \n");
		}
		final MapSqlParameterSource parameters = new MapSqlParameterSource();

		// The tpout part is closed and only counted. The select list is still built in full,
		// because UI filters may refer to any tpout column.
		sbSql.append(") select count(*) from tpout \n");
		sbSql.append("where 1=1 ");

		// Добавляем фильтр по признаку архивности пакета
		this.addFilterArchived(sbSql, archived);

		// Если включена проверка доступов и пользователь не относится к администраторам АИБ,
		// то оставляем только пакеты, к которым у пользователя есть доступ или которые он подписывает.
		this.addFilterByUserRole(sbSql, parameters, isNeedFilterByUserRole);

		log.trace("getCountTpkgOutDto after addFilterByUserRole time: {}ms", System.currentTimeMillis() - startAt);

		// Only the UI filters are added; ordering and paging would not change the count.
		JdbcUtils.addFilter(sbSql, parameters, uiParams);

		log.trace("getCountTpkgOutDto sql:{}", sbSql);
		// count(*) returns a single row; the Long is returned as the Number the interface
		// declares.
		final Long rows = this.namedParameterJdbcTemplate.queryForObject(sbSql.toString(), parameters, Long.class);
		log.trace("getCountTpkgOutDto time:{}ms", (System.currentTimeMillis() - startAt));

		return rows;
	}


}
