// Stand-in for the host platform: one row of a query result, read by field name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Boolean getBoolean(String field) {
        Object value = values.get(field);
        return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
