// A result set of the Impala stand-in: column names, Impala column types and rows.
package stubs.impala;

import java.util.ArrayList;
import java.util.List;

final class Result {
    final List<String> names = new ArrayList<>();
    /** Upper-case Impala type names: STRING, INT, BIGINT, TINYINT, SMALLINT, BOOLEAN, FLOAT, DOUBLE, TIMESTAMP. */
    final List<String> types = new ArrayList<>();
    final List<Object[]> rows = new ArrayList<>();

    Result col(String name, String type) {
        names.add(name);
        types.add(type);
        return this;
    }

    Result row(Object... values) {
        rows.add(values);
        return this;
    }
}
