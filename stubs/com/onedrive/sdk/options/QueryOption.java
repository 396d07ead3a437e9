// Stand-in for the OneDrive SDK, which no registry here serves (see README): a request option.
package com.onedrive.sdk.options;

public class QueryOption {

    private final String name;
    private final String value;

    public QueryOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
