package tuples;

/**
 * Holds a schema and a table. Neither is checked for null.
 */
public class TablePair<S, T> {
    private final S schema;
    private final T table;

    public TablePair(S schema, T table) {
        this.schema = schema;
        this.table = table;
    }

    public static <S, T> TablePair<S, T> of(S schema, T table) {
        return new TablePair<S, T>(schema, table);
    }

    public S getSchema() {
        return schema;
    }

    public T getTable() {
        return table;
    }
}
