/*
 * Pairs a query operation with a value name and a value; Lombok adds the getters and the
 * constructor.
 */
package de.tordalor.core.database.helper;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class QueryFilter {
  private QueryType type;
  private String valueName;
  private Object value;
}
