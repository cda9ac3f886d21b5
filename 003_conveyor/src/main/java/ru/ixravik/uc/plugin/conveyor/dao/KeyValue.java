/*
 * JPA entity for DCONVEYOR.KEYVALUE rows: a key with typed value columns (string, numeric,
 * pointer, date) plus a num index. Rows are linked through foreign_id and parent_id and switched
 * on or off through is_active. The factory methods set the key and one value, leaving the rest at
 * their defaults.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Table(schema = "DCONVEYOR", name = "KEYVALUE")
@Entity
@Getter
@Setter
@ToString
public class KeyValue {

	/**
	 * Assigned by the database on insert, so it stays null until the row is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "foreign_id")
	Long foreignId = 0L;
	@Column(name = "parent_id")
	Long parentId = 0L;
	@Column(name = "active_from")
	Integer actriveFrom = 0;

	/**
	 * 1 means active; deactivate writes 0.
	 */
	@Column(name = "is_active")
	Byte flActive = (byte) 1;
	@Column(name = "s_key")
	String key;
	@Column(name = "i_num")
	Long num = 0L;
	@Column(name = "s_val")
	String stringVal;
	@Column(name = "n_val")
	BigDecimal numericVal;
	@Column(name = "p_val")
	Long pointerVal;
	@Column(name = "d_val")
	LocalDateTime dateVal;

	public boolean isActive() {
		// Unboxes the Byte, so a null flag (settable directly or through setValues) throws
		// NullPointerException; any value except 1 counts as inactive.
		if (flActive == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void deactivate() {
		flActive = 0;
	}
	
	/**
	 * Copies every column except id, so this row keeps its identity and only takes on the other's
	 * content.
	 */
	public void setValues(KeyValue keyValue)
	{
		setActriveFrom(keyValue.getActriveFrom());
		setDateVal(keyValue.getDateVal());
		setFlActive(keyValue.getFlActive());
		setForeignId(keyValue.getForeignId());
		setKey(keyValue.getKey());
		setNum(keyValue.getNum());
		setNumericVal(keyValue.getNumericVal());
		setParentId(keyValue.getParentId());
		setPointerVal(keyValue.getPointerVal());
		setStringVal(keyValue.getStringVal());
	}
	
	public static KeyValue createStringKeyValue(String key, String value)
	{
		KeyValue kv = new KeyValue();
		kv.setKey(key);
		kv.setStringVal(value);
		return kv;
	}

	/**
	 * Fills key and num only; all typed value columns stay null.
	 */
	public static KeyValue createNumKeyValue(String key, long num)
	{
		KeyValue kv = new KeyValue();
		kv.setKey(key);
		kv.setNum(num);
		return kv;
	}
	
	public static KeyValue createDateKeyValue(String key, LocalDateTime value)
	{
		KeyValue kv = new KeyValue();
		kv.setKey(key);
		kv.setDateVal(value);
		return kv;
	}		
}
