// Stands in for the Live SDK's OverwriteOption (com.microsoft.live): what an upload does when the
// name is taken, sent as the "overwrite" query parameter.
package com.microsoft.live;

public enum OverwriteOption {
    Rename("ChooseNewName");

    final String query;

    OverwriteOption(String query) {
        this.query = query;
    }
}
