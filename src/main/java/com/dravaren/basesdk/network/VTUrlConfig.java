/*
 * Chooses the base URLs for the BRS and client services. Both switches test the constant
 * NORMAL_SERVER_TYPE, so the production branch is the one taken, and a system property can
 * override its default.
 */
package com.dravaren.basesdk.network;

class VTUrlConfig {
    private static final int NORMAL_SERVER_TYPE = 0;
    private static final int QA_SERVER_TYPE = 1;
    private static final int ALIYUN_SERVER_TYPE = 2;

    /**
     * 获取BRS_URL
     *
     * @return BRS_URL
     */
    static String getBrsUrl() {
        switch (NORMAL_SERVER_TYPE) {
            case ALIYUN_SERVER_TYPE:
            case QA_SERVER_TYPE:
                return "http://brs-api1.qa-server.example/api-brs/";
            case NORMAL_SERVER_TYPE:
            default:
                // When the vtbr.brs.url system property is set, its value replaces the default.
                return System.getProperty("vtbr.brs.url", "https://brs-api1.prod-server.example/api-brs/");
        }
    }

    /**
     * 获取CLIENT_URL
     *
     * @return CLIENT_URL
     */
    static String getClientUrl() {
        switch (NORMAL_SERVER_TYPE) {
            case ALIYUN_SERVER_TYPE:
            case QA_SERVER_TYPE:
                return "http://client-api1.qa-server.example/api-client/";
            case NORMAL_SERVER_TYPE:
            default:
                // When the vtbr.client.url system property is set, its value replaces the default.
                return System.getProperty("vtbr.client.url", "https://client-api1.prod-server.example/api-client/");
        }
    }
}
