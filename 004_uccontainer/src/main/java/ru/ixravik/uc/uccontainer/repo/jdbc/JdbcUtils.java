/*
 * Builds the variable tail of list queries by appending to a caller-owned StringBuilder and
 * registering bind values in a MapSqlParameterSource. A caller uses addFilter for the conditions,
 * then addOrder, then addFetch for paging. Field names pass through column and sort directions
 * through direction, and both throw IllegalArgumentException on bad input. List and text values
 * are inlined as quoted literals, while ids, dates and paging values are bound as named
 * parameters.
 */
package ru.ixravik.uc.uccontainer.repo.jdbc;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public class JdbcUtils {

	public static void addFetch(StringBuilder sbSql, MapSqlParameterSource parameters, Long offset, Long pageSize) {
		if (offset != null && pageSize != null) {
			// Paging applies only when both values are given; OFFSET … FETCH follows the order by,
			// so this call comes after addOrder.
			sbSql.append("\n OFFSET :offset ROWS FETCH NEXT :pageSize ROWS ONLY");
			parameters.addValue("offset", offset).addValue("pageSize", pageSize);
		}
	}

	public static void addOrder(StringBuilder sbSql, UiParams uiParams, DatabaseType databaseType) {
		if (sbSql != null) {
			if (uiParams != null && uiParams.getSortField() != null && uiParams.getSortValue() != null) {

				// Called only for its check: a bad direction throws here, and the sort value is
				// then appended unchanged.
				direction(uiParams.getSortValue());
				if (uiParams.getSortField().equalsIgnoreCase("registrationNumber")) {

					// regn и filn дополняются нулями слева, чтобы строки сортировались как числа

					if(databaseType.equals(DatabaseType.POSTGRESQL) || databaseType.equals(DatabaseType.H2) || databaseType.equals(DatabaseType.ORACLE)) {
						// Left-padding makes numeric text compare by value: regn "45" becomes
						// "0000000045" and sorts before "0000000123", whereas plain text order
						// would put "123" first.
						sbSql.append("\n order by LPAD(regn, 10, '0') ").append(uiParams.getSortValue()).append(", ").append("LPAD(filn, 5, '0') ").append(uiParams.getSortValue()).append(" ");
					} else if(databaseType.equals(DatabaseType.MSSQL)) {
						// Same padding by concatenation: '0000000000' + '45' is '000000000045',
						// and RIGHT keeps its last 10 characters, '0000000045'.
						sbSql.append("\n order by RIGHT('0000000000'+ regn, 10) ").append(uiParams.getSortValue()).append(", ").append("RIGHT('00000'+ filn, 5) ").append(uiParams.getSortValue()).append(" ");
					} else {
						sbSql.append("\n order by regn ").append(uiParams.getSortValue()).append(", ").append("filn ").append(uiParams.getSortValue()).append(" ");
					}

				} else {
					sbSql.append("\n order by ").append(column(uiParams.getSortField())).append(" ").append(uiParams.getSortValue()).append(" ");
				}

			} else {
				sbSql.append("\n order by id desc ");
			}
		}
	}

	public static void addOrder(StringBuilder sbSql, UiParams uiParams) {
		if (sbSql != null) {
			if (uiParams != null && uiParams.getSortField() != null && uiParams.getSortValue() != null) {

				sbSql.append("\n order by ").append(column(uiParams.getSortField())).append(" ").append(direction(uiParams.getSortValue())).append(" ");

			} else {
				sbSql.append("\n order by id desc ");
			}
		}
	}

	public static void addFilter(StringBuilder sbSql, MapSqlParameterSource parameters, UiParams uiParams) {
		if (uiParams != null && uiParams.getFilters() != null) {
			// Each filter kind is skipped when null or empty; every condition starts with "and",
			// so sbSql must already hold a where clause.
			if (uiParams.getFilters().getLists() != null && !uiParams.getFilters().getLists().isEmpty()) {
				addFilterLists(sbSql, parameters, uiParams.getFilters().getLists());
			}

			if (uiParams.getFilters().getEntrys() != null && !uiParams.getFilters().getEntrys().isEmpty()) {
				addFilterEntrys(sbSql, parameters, uiParams.getFilters().getEntrys());
			}

			if (uiParams.getFilters().getDates() != null && !uiParams.getFilters().getDates().isEmpty()) {
				addFilterDates(sbSql, parameters, uiParams.getFilters().getDates());
			}
		}
	}

	private static void addFilterLists(StringBuilder sbSql, MapSqlParameterSource parameters, Map<String, List<String>> lists) {
		lists.forEach((fieldName, values) -> {
			if (values != null && !values.isEmpty()) {
				// Example: status with ["O'Neil", ""] gives and (status in('O''Neil','') or status
				// is null), so an empty value also matches nulls.
				sbSql.append("\n and (").append(column(fieldName)).append(" in(").append(valuesToStr(values)).append(")");
				if (values.contains("")) {
					sbSql.append(" or ").append(fieldName).append(" is null");
				}
				sbSql.append(")");
			}
		});
	}

	private static String valuesToStr(List<String> values) {
		return values.stream().map(value -> "'" + escapeLiteral(value) + "'").collect(Collectors.joining(","));
	}

	// Экранирование одинарных кавычек для подстановки значения в строковый литерал SQL
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static String column(String name) {
		// Allows letters, digits, underscore and dots, not starting with a digit or dot: "t.name"
		// passes, "name desc" throws.
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("Invalid field name: " + name);
		}
		return name;
	}

	private static String direction(String value) {
		// An empty value passes; anything other than asc or desc, in any case, throws.
		if (!value.isEmpty() && !value.equalsIgnoreCase("asc") && !value.equalsIgnoreCase("desc")) {
			throw new IllegalArgumentException("Invalid sort direction: " + value);
		}
		return value;
	}

	private static void addFilterEntrys(StringBuilder sbSql, MapSqlParameterSource parameters, Map<String, String> entrys) {
		entrys.forEach((fieldName, value) -> {
			if (value != null && !value.isEmpty()) {
				// A value that does not parse as a long adds no id condition at all.
				if (fieldName.equals("id")) {
					try {
						long id = Long.parseLong(value);
						sbSql.append("\n and id = :id");
						parameters.addValue(fieldName, id);
					} catch (NumberFormatException e) {
					}
				} else {
					// Case-insensitive substring match: value "Ab" on field name adds and
					// lower(name) like '%ab%'.
					sbSql.append("\n and lower(").append(column(fieldName)).append(") like '%");
					sbSql.append(escapeLiteral(value.toLowerCase()));
					sbSql.append("%' ");
				}
			}
		});
	}

	private static void addFilterDates(StringBuilder sbSql, MapSqlParameterSource parameters, Map<String, List<LocalDateTime>> dates) {
		if (dates != null && !dates.isEmpty()) {
			dates.forEach((fieldName, localDateTimes) -> {
				if (localDateTimes != null && !localDateTimes.isEmpty()) {
					// The first element is the lower bound and the optional second the upper; a
					// null drops that bound, but is not null still applies.
					LocalDateTime from = localDateTimes.get(0);
					LocalDateTime to = localDateTimes.size() > 1 ? localDateTimes.get(1) : null;
					sbSql.append("\n and ").append(column(fieldName)).append(" is not null ");
					if (from != null) {
						sbSql.append("\n and ").append(fieldName).append(" >= :from").append(fieldName).append(" ");
						// Field created gets the parameters :fromcreated and :tocreated, so each
						// date field binds its own pair.
						parameters.addValue("from" + fieldName, from);
					}
					if (to != null) {
						sbSql.append("\n and ").append(fieldName).append(" <= :to").append(fieldName).append(" ");
						parameters.addValue("to" + fieldName, to);
					}
				}
			});
		}
	}

}
