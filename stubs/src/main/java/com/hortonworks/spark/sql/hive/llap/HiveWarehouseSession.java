/*
 * Stand-in for the Hive Warehouse Connector's session, which no registry here serves and whose
 * Hive LLAP server can't be had. It holds only what ModelApplyRunner calls; the session that
 * com.hortonworks.hwc.HiveWarehouseSession builds runs its statements on the Spark session's own
 * Hive catalog.
 */
package com.hortonworks.spark.sql.hive.llap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A session that runs Hive statements.
 */
public interface HiveWarehouseSession {

    /**
     * Runs a statement in the session's default database.
     *
     * @param sql the statement
     * @return its result
     */
    Dataset<Row> sql(String sql);

    /**
     * Closes the session.
     */
    void close();
}
