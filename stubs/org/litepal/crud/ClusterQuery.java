/*
 * Stand-in for LitePal, which no registry serves: the query object returned by
 * DataSupport.select(...) and DataSupport.where(...).
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    private String[] mColumns;
    private String[] mConditions;

    ClusterQuery() {
    }

    /** Columns to read; the other fields of the results keep their defaults. */
    public ClusterQuery select(String... columns) {
        mColumns = columns;
        return this;
    }

    /** LitePal-style conditions: the WHERE clause, then its arguments. */
    public ClusterQuery where(String... conditions) {
        mConditions = conditions;
        return this;
    }

    /** Matching rows in insertion order. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, mColumns, mConditions, null);
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, mColumns, mConditions, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
