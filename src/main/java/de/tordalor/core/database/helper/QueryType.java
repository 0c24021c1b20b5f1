/*
 * Query operations, each carrying its SQL fragment. Both ORDER_BY constants share the same
 * fragment, so the sort direction is known only from the constant itself.
 */
package de.tordalor.core.database.helper;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum QueryType {
  ORDER_BY_ASC("ORDER BY"),
  ORDER_BY_DESC("ORDER BY"),
  WHERE_EQUALS_TO("="),
  WHERE_LESS_THAN("<"),
  WHERE_LESS_OR_EQUALS_THAN("<="),
  WHERE_MORE_THAN(">"),
  WHERE_MORE_OR_EQUALS_THAN(">="),
  WHERE_MORE_OR_LESS_THAN("<>"),
  LIMIT("LIMIT");

  private final String sqlSyntax;
}
