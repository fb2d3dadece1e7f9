// A plain stand-in for the Backendless client's query builder, written for this project; not the real library.
package com.backendless.persistence;

public class DataQueryBuilder {
    private String m_whereClause;

    public static DataQueryBuilder create() {
        return new DataQueryBuilder();
    }

    public DataQueryBuilder setWhereClause(String whereClause) {
        m_whereClause = whereClause;
        return this;
    }

    public String getWhereClause() {
        return m_whereClause;
    }
}
