/*
 * Comparison operators whose symbols DBClient.getTimeCondition writes between a column and a
 * quoted timestamp.
 */
package com.zenvadex.loader.dbClient;

public enum Operand {
    LESS("<"),
    LESS_EQUAL("<="),
    BIGGER(">"),
    BIGGER_EQUAL(">="),
    EQUAL("=");

    private final String op;

    Operand(String o) {
        op = o;
    }

    public String getOp() {
        return op;
    }
}
