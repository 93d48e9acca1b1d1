package com.brivinex.utils;

/**
 * App-wide settings and the table of operators.
 */
public class Global {

    /** The telco server's address; relative API urls are appended to it. */
    public static String serverUrl = "http://localhost:8085/";

    /** Unlock keys of the scanners. Empty for an unlocked scanner. */
    public static String mfs100Key = "";
    public static String fm220Key = "";

    public static int leadershipOperatorId = 1;

    private static final int[] operatorIds = {1, 2, 3};
    private static final String[] operatorNames = {"Aster", "Bluewave", "Cirrus"};

    /**
     * The operator ids with the leadership operator first, the others after it in table order.
     */
    public static int[] getOperatorOrder(int leadershipOperatorId) {
        if (getOperatorName(leadershipOperatorId) == null)
            throw new IllegalArgumentException("Unknown operator " + leadershipOperatorId);

        int[] order = new int[operatorIds.length];
        order[0] = leadershipOperatorId;
        int next = 1;
        for (int operatorId : operatorIds) {
            if (operatorId != leadershipOperatorId)
                order[next++] = operatorId;
        }
        return order;
    }

    /**
     * The operator's name, or null for an unknown id.
     */
    public static String getOperatorName(int operatorId) {
        for (int i = 0; i < operatorIds.length; i++) {
            if (operatorIds[i] == operatorId)
                return operatorNames[i];
        }
        return null;
    }
}
