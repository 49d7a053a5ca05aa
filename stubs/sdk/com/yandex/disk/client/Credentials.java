/*
 * Stands in for the Yandex Disk client's com.yandex.disk.client.Credentials (not served): the user
 * name and the OAuth token that TransportClient sends.
 */
package com.yandex.disk.client;

public class Credentials {
    final String user;
    final String token;

    public Credentials(String user, String token) {
        this.user = user;
        this.token = token;
    }
}
