/*
 * Filter criteria for log queries, held as three string lists; Lombok generates accessors,
 * equality and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggerFilter {
    List<String> sources;
    List<String> actions;
    List<String> states;
}
