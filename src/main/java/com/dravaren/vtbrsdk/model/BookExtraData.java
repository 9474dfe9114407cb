/*
 * Holds a book's provider data: the name of the provider in use, and a list of providers, each
 * with its own book id and an integer encryption value. providerBookId is a public nullable field
 * that callers set and read directly, unlike the getter-only fields.
 */
package com.dravaren.vtbrsdk.model;

import android.support.annotation.Nullable;

import java.util.List;

public class BookExtraData {

    private String useProvider;
    private List<ProvidersBean> providers;
    @Nullable
    public String providerBookId;

    public String getUseProvider() {
        return useProvider;
    }

    public List<ProvidersBean> getProviders() {
        return providers;
    }

    public static class ProvidersBean {

        private String name;
        private String bookId;
        private int encryption;

        public String getName() {
            return name;
        }

        public String getBookId() {
            return bookId;
        }

        public int getEncryption() {
            return encryption;
        }
    }
}
