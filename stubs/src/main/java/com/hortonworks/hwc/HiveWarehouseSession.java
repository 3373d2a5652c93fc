/*
 * Stand-in for the Hive Warehouse Connector's session builder, which no registry here serves and
 * whose Hive LLAP server can't be had. It holds only what ModelApplyRunner calls; the session it
 * builds runs its statements on the Spark session's own Hive catalog.
 */
package com.hortonworks.hwc;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Entry point that builds Hive sessions over a Spark session.
 */
public final class HiveWarehouseSession {

    private HiveWarehouseSession() {
    }

    /**
     * @param spark the Spark session whose Hive catalog the session uses
     * @return a builder for the session
     */
    public static Builder session(SparkSession spark) {
        return new Builder(spark);
    }

    /**
     * Builds a Hive session.
     */
    public static final class Builder {
        private final SparkSession spark;
        private String defaultDB = "default";

        private Builder(SparkSession spark) {
            this.spark = spark;
        }

        /**
         * @param defaultDB the database that the session's statements run in
         * @return this builder
         */
        public Builder defaultDB(String defaultDB) {
            this.defaultDB = defaultDB;
            return this;
        }

        /**
         * @return the session
         */
        public com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession build() {
            final String database = defaultDB;
            return new com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession() {
                @Override
                public Dataset<Row> sql(String sql) {
                    // The statement is analysed at once, so its tables resolve in the database
                    // set here; the Spark session's own current database is put back after.
                    String previous = spark.catalog().currentDatabase();
                    spark.catalog().setCurrentDatabase(database);
                    try {
                        return spark.sql(sql);
                    } finally {
                        spark.catalog().setCurrentDatabase(previous);
                    }
                }

                @Override
                public void close() {
                    // Nothing is held beyond the Spark session, which its owner stops.
                }
            };
        }
    }
}
