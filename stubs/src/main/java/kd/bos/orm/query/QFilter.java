// Stand-in for the host platform: a query condition on a (dotted) property path, joined with others
// by and/or, evaluated against objects of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[] {"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the condition, and the ones joined to it from left to right. A path that runs
     * through an entry holds when one of its rows holds, or only the bound row of that entry.
     */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        boolean result = values(obj, property.split("\\."), 0, boundRows).stream().anyMatch(this::matches);
        for (Object[] join : joined) {
            boolean next = ((QFilter) join[1]).test(obj, boundRows);
            result = "and".equals(join[0]) ? result && next : result || next;
        }
        return result;
    }

    private static List<Object> values(Object current, String[] path, int index, Map<String, DynamicObject> bound) {
        if (index == path.length) {
            return Collections.singletonList(current);
        }
        if (!(current instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject obj = (DynamicObject) current;
        String key = path[index];
        Object next = "id".equals(key) ? obj.getPkValue() : obj.get(key);
        if (next instanceof DynamicObjectCollection) {
            List<Object> result = new ArrayList<>();
            Collection<DynamicObject> rows = bound.containsKey(key) ? List.of(bound.get(key))
                    : (DynamicObjectCollection) next;
            rows.forEach(row -> result.addAll(values(row, path, index + 1, bound)));
            return result;
        }
        return values(next, path, index + 1, bound);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return items().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> same(actual, item));
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                // Any other condition, such as like or is null, throws in this stub, while the
                // platform's QFilter accepts them.
                throw new IllegalArgumentException("Unsupported condition: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            // the platform stores an empty reference as id 0
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && new BigDecimal(other.toString()).signum() == 0;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int compare(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (joined.isEmpty() ? "" : " " + joined.size() + " joined");
    }
}
