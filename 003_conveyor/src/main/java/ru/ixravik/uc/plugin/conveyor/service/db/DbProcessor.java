/*
 * Declares reading all key-value rows and saving one or two rows with insert-or-update semantics.
 */
package ru.ixravik.uc.plugin.conveyor.service.db;

import java.util.List;

import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;

public interface DbProcessor {

    List<KeyValue> getKeyValueList();

    void saveKeyValuePair(KeyValue kv1, KeyValue kv2);

    void saveKeyValue(KeyValue keyValue);
}
