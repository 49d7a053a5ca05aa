/*
 * A mutable holder of public fields with no logic: every field is null until a caller assigns it,
 * and tasks read the fields directly, as SearchFile does with searchServer and token.
 */
package net.obmevia.aws.api;

/**
 * The account's service hosts and token, plus the working folder fields that tasks keep while they
 * browse.
 */
public class ApiConfig {
    public String userid;
    public String token;
    public String webRelay;
    public String infoRelay;
    public String searchServer;
    public String ServiceGateway;
    public String packageDisplay;
    public String capacity;
    public String expireDate;
    public String teamFolderId;
    public String diskFreeSpace;
    public String teamAdmin;

    public String mySyncFolderId;
    public String currentFolderId;
    public String parentFolderId;
    public String parentName;
    public String folderName;
}
