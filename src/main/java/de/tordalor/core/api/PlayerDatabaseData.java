/*
 * Row of the player-data table holding one serialized value per player UUID and key, mapped to
 * table columns through the database annotations.
 */
package de.tordalor.core.api;

import de.tordalor.core.database.anotations.DatabaseData;
import de.tordalor.core.database.anotations.DatabaseValue;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@DatabaseData(tableName = "cloud_player_data")
@NoArgsConstructor
public class PlayerDatabaseData implements Serializable {

	@DatabaseValue(id = true)
	private int id;

	@DatabaseValue(valueName = "unique_id")
	private UUID uuid;

	@DatabaseValue(valueName = "data_key")
	private String key;

	@Setter
	@DatabaseValue(valueName = "data_value")
	private byte[] value;

	/**
	 * Leaves id at zero; only the value can change afterwards, through its setter.
	 */
	public PlayerDatabaseData(UUID uuid, String key, byte[] value) {
		this.uuid = uuid;
		this.key = key;
		this.value = value;
	}

}
