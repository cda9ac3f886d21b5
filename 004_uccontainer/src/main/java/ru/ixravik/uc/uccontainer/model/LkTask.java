package ru.ixravik.uc.uccontainer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Задача личного кабинета (ЛК) из списка задач портала; используется только наличие задач.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LkTask {
}
